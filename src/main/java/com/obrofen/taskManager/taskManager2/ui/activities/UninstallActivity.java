/*
 * Lists the apps a user can remove (non-system apps and updated system apps) with icon, name and
 * size, sorts them by size or name, and opens the system uninstall dialog for them. The superclass
 * drives loading: onSetTaskInitList loads the installed-application list, then
 * onGetListBackgroundTask turns one portion of it into row items, and the finished rows are read
 * back from displays. Each row's size comes from getPackageSize, which calls a hidden
 * PackageManager method by reflection and polls a volatile field until the stats observer writes
 * it. Uninstall, details and row-tap actions all set needsResume to true.
 */
package com.obrofen.taskManager.taskManager2.ui.activities;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrofen.commonAndroidLibrary.ListRowItem;
import com.obrofen.commonAndroidLibrary.ListRowItemDescendingNameSortComparator;
import com.obrofen.commonAndroidLibrary.ListRowItemDescendingSizeSortComparator;
import com.obrofen.commonAndroidLibrary.ListRowItemSizeSortComparator;
import com.obrofen.commonAndroidLibrary.ListRowItemUtil;
import com.obrofen.commonAndroidLibrary.ProgressListActivityWidget;
import com.obrofen.commonAndroidLibrary.util.ActivityUtil;
import com.obrofen.commonAndroidLibrary.util.Constants;
import com.obrofen.taskManager.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UninstallActivity extends ProgressListActivityWidget {
    
	/**
	 * Filled by onSetTaskInitList and indexed by onGetListBackgroundTask, so it is null until the
	 * first list load.
	 */
	private List<ApplicationInfo> applications;
	private Resources resources;
	private TabActivity tabActivity;
	/**
	 * Holds -1 while a size query is pending. It is volatile so the polling thread sees the value
	 * the observer callback writes from another thread.
	 */
	private volatile long currentPackageSize = 0;
	/**
	 * Shared by both column handlers: it records the direction of the most recent sort, whichever
	 * column applied it.
	 */
	private boolean ascendingSort = true;
	
	public static final int INSTALL_LOCATION_AUTO = 0;
	public static final int INSTALL_LOCATION_INTERNAL_ONLY = 1;
	public static final int INSTALL_LOCATION_PREFER_EXTERNAL = 2;
	public static final int INSTALL_LOCATION_UNSPECIFIED = -1;
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    hasInitiateTask = true;    	
	    needsResume = false;
	    // The cast throws ClassCastException unless the activity is hosted as tab content;
	    // enableProgressBar later uses this reference.
	    tabActivity = (TabActivity)this.getParent();
	    getParent().setTitle(R.string.app_name);
        setContentView(R.layout.activity_uninstall);	    
	    resources = getResources();
    	
	    // From API 11 the host tab activity's menu must be rebuilt so that its
	    // onPrepareOptionsMenu can re-hide the items for this tab.
	    if (Constants.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
	    	System.out.println("INVALIDATE: " + Constants.SDK_VERSION + " 11");
	    	getParent().invalidateOptionsMenu();		    	
	    }		    	
	        
	    registerForContextMenu(getListView());		

	    // Starts the first load only after the list view has been registered for context menus.
	    onRefreshList();
    }
    
    @Override
    protected void onResume () {
    	// Rebuilds the host menu each time this tab resumes, for example on returning from the
    	// uninstall dialog.
    	if (Constants.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
    		getParent().invalidateOptionsMenu();		    	
    	}
	    	
    	super.onResume();
    	needsResume = false;
    }    
    
    // this method is called in the super class.  When refresh is done, this is notified to the tab
    // so that the progress bar can be turned off
    @Override
    public void enableProgressBar(boolean refreshOn) {
    	// Only an ApplicationsTabActivity host is notified; with any other TabActivity as parent,
    	// the call does nothing.
    	if (tabActivity instanceof ApplicationsTabActivity) {    		
    		if (tabActivity != null) {
	    		ApplicationsTabActivity appTabActivity = (ApplicationsTabActivity) tabActivity;
	    		appTabActivity.enableProgressBar(refreshOn);
    		}
    	}
    }        
    
	// sort by size
	public void onSizeColumnClick(View v) {
			TextView textView = (TextView)v;
	    	Drawable [] drawables = textView.getCompoundDrawables();
	    	
	    	Drawable arrowUpDrawable = resources.getDrawable(R.drawable.ic_arrow_up);
	    	Drawable arrowDownDrawable = resources.getDrawable(R.drawable.ic_arrow_down);
	    	
	    	// Index 0 of getCompoundDrawables is the left drawable, the only slot these handlers
	    	// set.
	    	if (drawables[0] != null) {
	    		if (ascendingSort) {
	    			textView.setCompoundDrawablesWithIntrinsicBounds(arrowDownDrawable, null, null, null);
			    	Collections.sort(displays, new ListRowItemDescendingSizeSortComparator());
	    			ascendingSort = false;
	    		}
	    		else {
	    			textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
			    	Collections.sort(displays, new ListRowItemSizeSortComparator());	    			
	    			ascendingSort = true;
	    		}	    			    				    		    		
	    	}
	    	// drawable is not set so previous currently displayed arrow drawables need to be turned off
	    	else {
	    		textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
		    	Collections.sort(displays, new ListRowItemSizeSortComparator());	    			
    			ascendingSort = true;	    		    		    	
		    
	    		TextView nameView = (TextView) findViewById(R.id.UninstallActivityNameColumn);
	    		if (nameView != null)
	    			nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	    	}
	    	
	    	// Re-renders the reordered displays list without reloading any package data.
	    	this.onRefreshDisplayOnly();		
	}
	
	// sort by name
	public void onNameColumnClick(View v) {
	    	TextView textView = (TextView)v;
	    	Drawable [] drawables = textView.getCompoundDrawables();
	    	
	    	Drawable arrowUpDrawable = resources.getDrawable(R.drawable.ic_arrow_up);
	    	Drawable arrowDownDrawable = resources.getDrawable(R.drawable.ic_arrow_down);
	    	
	    	if (drawables[0] != null) {
	    		if (ascendingSort) {
	    			textView.setCompoundDrawablesWithIntrinsicBounds(arrowDownDrawable, null, null, null);
			    	Collections.sort(displays, new ListRowItemDescendingNameSortComparator());
	    			ascendingSort = false;
	    		}
	    		else {
	    			textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
			    	Collections.sort(displays);	    			
	    			ascendingSort = true;
	    		}	    			    				    		    		
	    	}
	    	// drawable is not set so previous currently displayed arrow drawables need to be turned off
	    	else {
	    		textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
		    	Collections.sort(displays);	    			
    			ascendingSort = true;	    		    		    	
		    
	    		TextView sizeView = (TextView) findViewById(R.id.UninstallActivitySizeColumn);
	    		if (sizeView != null)
	    			sizeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	    	}
	    	
	    	onRefreshDisplayOnly();		
	}	    
	

    // queries the package size through the hidden getPackageSizeInfo method
    // and waits until the observer has delivered the result
    public long getPackageSize(String pkgName) throws Exception {
    	
	    	// The method is looked up on the runtime PackageManager class and throws
	    	// NoSuchMethodException if it is absent. Because the result travels through one shared
	    	// field, calls must not overlap; onGetListBackgroundTask makes them one at a time.
	    	PackageManager pm = getPackageManager();

	    	Method getPackageSizeInfo = pm.getClass().getMethod(
	    			"getPackageSizeInfo", String.class, IPackageStatsObserver.class);
	    	
	    	// Resetting the field before invoking makes the loop below wait for this call's result
	    	// rather than use a value left by the previous package.
	    	currentPackageSize = -1;
	    
	    	getPackageSizeInfo.invoke(pm, pkgName, new IPackageStatsObserver.Stub() {				
				@Override
				public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
						throws RemoteException {			
					// The reported size is code plus data plus cache. For example, 4,000,000 +
					// 1,500,000 + 500,000 = 6,000,000 bytes. A failed query reports no stats; its
					// size counts as 0.
					currentPackageSize = succeeded ? pStats.codeSize + pStats.dataSize + pStats.cacheSize : 0;
				}
			});
	    	
	    	// Polls every 10 ms. Both outcomes of the callback (a real sum or 0) end the loop,
	    	// because neither is -1.
	    	while (currentPackageSize == -1) {
	    		Thread.sleep(10);
	    	}
	    		    		    
	    	return currentPackageSize;
    }
	
	// builds the row items for the current portion of the application list
    @Override
    public ArrayList<ListRowItem> onGetListBackgroundTask( Context context) throws Exception  {     	
		ArrayList<ListRowItem> rowItemList = new ArrayList<ListRowItem>();       	

		// this may take long a while
    	try {
			// Covers one portion: the loop stops at whichever comes first, the end of the list or
			// PORTION_SIZE entries. For example, with 50 apps, portionStartNum 40 and a
			// PORTION_SIZE of 20, only indices 40 to 49 are read.
			for (int i = portionStartNum; i < applications.size() && i < portionStartNum + PORTION_SIZE; i++) {
				ApplicationInfo appInfo = applications.get(i);
	    			if (appInfo != null) {					
	    				String packageName = appInfo.packageName;
	    				boolean include = false;
	    				
	    				// check to see if this is an update of system module.
	    				// if it is an update, we can use it
	    				if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
							include = true;
	    				else {
	    				 	if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
								include = true;			    				 		
	    				 	}
	    				}		    				
	    				 				
		                	if (include) {
                                ListRowItem rowItem = new ListRowItem();
                                rowItem.packageName = packageName;
                                rowItem.mainIcon = ListRowItemUtil.getApplicationIcon(pManager, appInfo);
                                // Blocks until the size query for this package completes, so each
                                // portion takes at least as long as its size queries together.
                                rowItem.size = getPackageSize(packageName);                                
                                rowItem.mainText = ListRowItemUtil.getApplicationName(pManager, appInfo);
                    			rowItemList.add(rowItem);
		                	}
	    			}
			}				
		} catch (Exception exp) {
			exp.printStackTrace();
		}

			
		return rowItemList;
	    
    }

    /**
     * Starts one ACTION_DELETE dialog per checked row, in display order. Rows stay in displays
     * until the list is reloaded.
     */
    public void onButtonUninstallClick(View v) {
    	for (int i = 0; i < displays.size(); i++) {
    		ListRowItem rowItem = displays.get(i);    		
    		if (rowItem.isChecked) {
    				uninstallApplication(rowItem.packageName);
    		}
    	}    	
    	
    	needsResume = true;
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
			boolean result = true;
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        
	    	switch (item.getItemId()) {
	    	// These ids match the items added in onCreateContextMenu: FIRST is uninstall and
	    	// FIRST+1 is the details screen.
	    	case Menu.FIRST:
	    		uninstallApplication(getPackageName(info.position));
	    		needsResume = true;
	    	   	break;

	    	case Menu.FIRST+1:
	    	   	ActivityUtil.startApplicationDetailsActivity(this, getPackageName(info.position));            	
	    		needsResume = true;
	    	   	break;
	    		    	    
	    	default:
	    		result = super.onContextItemSelected(item);
	    }
	    
	    return result;
	}
	
    @Override 
    public void onButtonRefreshClick(View v) {
    	onRefreshList();
    }

    
    // loads the installed applications that onGetListBackgroundTask works on
	@Override
	public void onSetTaskInitList()  {    	
		// Only installed apps: one removed with its data kept is no candidate. portionEndNum
		// tells the superclass how many entries to page through.
		applications = pManager.getInstalledApplications(0);
    	portionEndNum = applications.size();	
	}
	
	
	// returns to the home screen after the default back handling
	@Override
	public void onBackPressed() {
	    // Runs the default back handling first, then brings HomeActivity to the front. With
	    // FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing HomeActivity in the task are
	    // cleared.
	    super.onBackPressed();
        Intent intent = new Intent(this, HomeActivity.class);
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(HomeActivity.SHOW_HOME, true);
        this.startActivity(intent);
	}
	
	public void uninstallApplication(String packageName) {    	
    	// ACTION_DELETE with a package: URI asks the system to confirm and remove that package;
    	// startActivity returns without waiting for the user's choice.
    	Intent intent = new Intent(Intent.ACTION_DELETE);
    	Uri packageURI = Uri.fromParts("package", packageName, null);
        intent.setData(packageURI);
        startActivity(intent); 
	}
	
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // A plain tap uninstalls straight away rather than toggling the row's check state.
        ListRowItem rowItem = displays.get(position);
        uninstallApplication(rowItem.packageName);
    	needsResume = true;    
  }
 
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(resources.getString(R.string.actions));
        menu.add(0, Menu.FIRST, 0,resources.getString(R.string.uninstall));    	
        // The item is added with a literal title, unlike the uninstall item, which uses a string
        // resource.
        menu.add(0, Menu.FIRST+1, 0, "详细资料");
    }
}
