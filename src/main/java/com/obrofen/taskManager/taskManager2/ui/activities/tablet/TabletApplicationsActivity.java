package com.obrofen.taskManager.taskManager2.ui.activities.tablet;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrofen.commonAndroidLibrary.util.ActivityUtil;
import com.obrofen.taskManager.IconText;
import com.obrofen.taskManager.R;
import com.obrofen.taskManager.taskManager2.ui.activities.PreferencesActivity;
import com.obrofen.taskManager.taskManager2.util.IconTextCPUSortComparator;
import com.obrofen.taskManager.taskManager2.util.IconTextDescendingCPUSortComparator;
import com.obrofen.taskManager.taskManager2.util.IconTextDescendingMemSortComparator;
import com.obrofen.taskManager.taskManager2.util.IconTextDescendingNameSortComparator;
import com.obrofen.taskManager.taskManager2.util.IconTextDescendingSizeSortComparator;
import com.obrofen.taskManager.taskManager2.util.IconTextMemSortComparator;
import com.obrofen.taskManager.taskManager2.util.IconTextSizeSortComparator;
import com.obrofen.taskManager.ui.IconTextArrayAdapter;
import com.obrofen.taskManager.ui.MainTabHostActivity;
import com.obrofen.taskManager.ui.application.ExcludedListAdapter;
import com.obrofen.taskManager.util.ProcessCollectorUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TabletApplicationsActivity extends ListActivity {
	private static final String APPLICATIONLISTVIEW = "ATM_APPLICATIONLISTVIEW";
	
    private ArrayList<IconText> displays = new ArrayList<IconText>();
    
    private PackageManager pManager;
	private List<ResolveInfo> activities;       
	private Context context;
	private AlertDialog.Builder dialog ;

	private IconTextArrayAdapter listAdapter;  
	
	/**
	 * These "actions" are shown in response to a click on a list entry.
	 */
	private static final String SWITCHTO = "切换至";
	private static final String ENDTASK = "结束任务";
	private static final String EXCLUDE = "排除";
	private static final String UNINSTALL = "卸载";
	private static final String CANCEL = "取消";
	private static final String INCLUDE = "移除排除";
	
	/**
	 * Handler constants
	 */
	public static final int MSG_UPDATE_CPU = 1;
	/**
	 * Dialog entries are matched by label, not by index. CANCEL is last and falls through to
	 * dismiss in both listeners.
	 */
	private String[] actions = new String[] {SWITCHTO, ENDTASK, EXCLUDE, UNINSTALL, CANCEL}; 
	private String[] excludedActions = new String[] {SWITCHTO, ENDTASK, INCLUDE, UNINSTALL, CANCEL}; 
	
	// did we already set the initial CPU percent values?
	private boolean isCPUPercentSet = false;
	
	private boolean checkAllState = false;
	
	private Resources resources = null;
	
	// helper object for CRUD calls to the exclusion list.
	private ExcludedListAdapter mDbHelper;
	private SharedPreferences sharedPreferences;
	
	// do we want an ascending or descending sort?
	private boolean ascendingSort = false;
	
	private String deletionItem = null;
	
	private Cursor exclusionListCursor = null;
	
	public static final long TIME_UPDATE_DELAY = 3000;
	
	private boolean autoRefreshIndicator = true;

	
	/**
	 * This handler is used to send a message back to the Activity. 
	 */
	final Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case MSG_UPDATE_CPU:
				obtainCPUAndMemoryUsage();
				// Whether this is triggered by the user or it has run its course, clear the 
				// existing messages from the queue. The next run is due only while auto refresh is on.
				removeMessages(MSG_UPDATE_CPU);
				if (autoRefreshIndicator) {
					sendMessageDelayed(obtainMessage(MSG_UPDATE_CPU), TIME_UPDATE_DELAY);
				}
    			break;
    		default:
    			break;
    		}
    	}
    };
    
    @Override
    protected void onPause() {
	 // Whether this is triggered by the user or it has run its course, clear the 
		// existing messages from the queue.
		mHandler.removeMessages(MSG_UPDATE_CPU);	
    	super.onPause();
    }
	
	@Override
	protected void onResume() {
		// if the user returned earlier and re-opened Applications Tab OR if jumping between Applications/RecentTasks
		// this will ensure we are refreshed
		updateTaskList();
		// Needs a parent Activity. This screen is hosted inside a tab container.
		this.getParent().invalidateOptionsMenu();  //invoke onCreateOptionsMenu()
		// The cycle is only restarted once a first collection has run. updateTaskList above has
		// already posted an immediate message, and the handler folds the two into one pending
		// refresh.
		if(autoRefreshIndicator && isCPUPercentSet) {
			// start the UPDATE_CPU cycle
			Message msg = mHandler.obtainMessage(MSG_UPDATE_CPU);
        	mHandler.sendMessageDelayed(msg, TIME_UPDATE_DELAY);
		}
        
		super.onResume();
	}
	
	private void obtainCPUAndMemoryUsage()  {
		// The flag is set when the task is started, not when it finishes.
		new CPUAndMemoryUsageThread(this).execute((Object[])null);
		isCPUPercentSet = true;
	}
	
	/**
	 * Support method to allow turning the auto-refresh feature on/off.
	 */
	public void toggleAutoRefresh() {
		if (autoRefreshIndicator) {
			// turn this feature off
			mHandler.removeMessages(MSG_UPDATE_CPU);
		} else {
			// turn this on 
			Message msg = mHandler.obtainMessage(MSG_UPDATE_CPU);
	    	mHandler.sendMessage(msg);
		}
		
		// invert this setting
		autoRefreshIndicator = !autoRefreshIndicator;
		

		// pull out shared settings;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("key_autoRefresh", autoRefreshIndicator);
		editor.commit();
	
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        /**
         * Retrieve shared settings
         */
        sharedPreferences = this.getSharedPreferences("com.obrofen.taskManager_preferences", Context.MODE_PRIVATE);
        

   		// show UI.
    	setContentView(R.layout.activity_applications);
        
        // open our SQLite DB
        mDbHelper = new ExcludedListAdapter(this);
        mDbHelper.open();  
        
        // Has the user upgraded to a new build of the application since its last use?
        if (!sharedPreferences.getBoolean("key_showChangeDialog40", false)) {
        	showChangeLogDialog();
        }
        

        // setup the context menu
        registerForContextMenu(getListView());
        
        // we will use it for decorating icons out of the XML
        resources = getResources();
        
        //setup a dialog that we will call later when we want to end the application
        dialog = new AlertDialog.Builder(this); 
        dialog.setTitle(getResources().getString(R.string.actions)); 
        
        // keep a Context reference
        context = this;

		// automatic refresh
        autoRefreshIndicator = sharedPreferences.getBoolean("key_autoRefresh", true);
        
        // are we showing the text blurb at top of list?
		TextView textView = (TextView) findViewById(R.id.applicationtab_explanation_text);
		if (textView != null) {
            if (sharedPreferences.getString("key_killAppChoice", "结束进程 (自动并且更快)").
            		equals("结束进程 (自动并且更快)")) {
            	// fast-kill is enabled, hide the text
            	textView.setVisibility(View.GONE);
            } else {
            	// the manual kill is chosen, show this text
            	textView.setVisibility(View.VISIBLE);
            }
		}
		
		updateTaskList();
    }
	
	/**
	 * When "checked" is tapped it should "check all" entries shown on the list.
	 * @param v
	 */
	public void onCheckAllClick(View v) {
		ImageView view = (ImageView) v;
		
		if (checkAllState) {
			// turn the button "off" and set the list items correspondingly
			view.setImageDrawable(resources.getDrawable(R.drawable.uncheck2));
		} else {
			// turn the button "on"
			view.setImageDrawable(resources.getDrawable(R.drawable.checked2));
		}
		checkAllState = !checkAllState;
		for (int i = 0; i < displays.size(); i++ ) {
			IconText currentLine = displays.get(i);
			currentLine.isChecked = checkAllState;			
		}
		updateView();
		
	}

	/**
	 * When the user clicks the "end" button, end the tasks corresponding to the checked rows
	 * @param v - the button that was clicked
	 */
	public void onButtonEndClick(View v) {
    	IconText taskManagerIconText = null;
    	
    	for (int i = 0; i < displays.size(); i++ ) {
    		IconText currentLine = displays.get(i);
    		String packageName = getPackageName(currentLine);
			// Your own package is only remembered here and ended after the loop. This way every
			// other checked package is ended before this process goes away.
			if (currentLine.isChecked && !displays.get(i).isExcluded) {
				if (packageName.equals("com.obrofen.taskManager")) {
    				taskManagerIconText = currentLine;
    			} else {
    				endApplication(packageName);
    			}
    		}
		}
    	if (taskManagerIconText != null) {
    		// we are ending the TaskManager's process, hide the notification icon
			MainTabHostActivity.disableNotificationIcon(context);
			
    		// we must end the application from here, because 
    		// endApplication was already called for all other currently running processes.
    		android.os.Process.killProcess(taskManagerIconText.pid);
    	}

		updateTaskList();
	}
	
	/**
	 * Click "refresh" icon
	 * @param v - the button that was clicked
	 */
	public void onButtonRefreshClick(View v) {
		// refresh
		updateTaskList();
	}
	/**
	 * Click "done" icon
	 * Ends every entry that isn't excluded; if TaskManager itself is on the list, this Activity finishes.
	 * @param v - the button that was clicked
	 */
	public void onButtonEndAllClick(View v) {
		IconText taskManagerIconText = null;
		// end every entry on the list that isn't excluded
    	for (int i = 0; i < displays.size(); i++ ) {
    		IconText currentLine = displays.get(i);
    		String packageName = getPackageName(currentLine);
			if (!displays.get(i).isExcluded) {
				if (packageName.equals("com.obrofen.taskManager")) {
    				taskManagerIconText = currentLine;
    			} else {
    				endApplication(packageName);
    			}
    		}
		}
    	
    	if (taskManagerIconText != null) {
    		// we are ending the TaskManager's process, hide the notification icon
			MainTabHostActivity.disableNotificationIcon(context);
    		// we must end the application from here, because 
    		// endApplication was already called for all other currently running processes.
    		this.finish();
    	}
    	
		updateTaskList();
	}
	
	public void endApplication(String packageName) {
    	// retrieve the current session variable to determine how we should kill tasks.
		// Default to an enhancedKill.
		if (sharedPreferences.getString("key_killAppChoice", "结束进程 (自动并且更快)").
        	equals("结束进程 (自动并且更快)")) {
			// Directly through the ActivityManager.
			killBackgroundProcess(packageName);
		} else {
			// Or the manual approach
			ActivityUtil.startApplicationDetailsActivity(this, packageName);
		}
	}
	
	/**
	 * This will call "restartPackage" on the ActivityManager to terminate the given package.
	 * 
	 * @param packageName - name of the package/activity to be terminated.
	 */
    public void killBackgroundProcess(String packageName) {
    	// Your own package takes a separate path so the notification icon is hidden before exit.
    	if (packageName.equals("com.obrofen.taskManager")) { 
    		this.killTaskManagerProcess(this);
    	} else {
    		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
    		am.restartPackage(packageName);
    	}
    }

	public void killTaskManagerProcess(Context context) {
		SharedPreferences sp = context.getSharedPreferences("com.obrofen.taskManager_preferences", Context.MODE_PRIVATE);
		
	    // Build.VERSION.SDK is a numeric string. The package restart is used only below SDK 8 and
	    // when key_serviceEndFrequency is "0". Otherwise the Activity finishes and the VM exits.
	    if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO && sp.getString("key_serviceEndFrequency", "0").equals("0")) {
			// Kill the Service and taskmanager
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage("com.obrofen.taskManager");
		} else {
			// we are ending the TaskManager's Service and Activity, hide the notification icon
			MainTabHostActivity.disableNotificationIcon(context);
			finish();
			// kill this Activity if still present
			System.exit(0);
		}
		
	}

    /**
     * Retrieve the current list of running Applications and display them on the list
     * Note: CPU and memory statistics are collected in a background task
     * kicked off using Handlers.
     */
	private void updateTaskList() {
    	try {    		
    		pManager = getPackageManager();
    		boolean showExcludedItems = sharedPreferences.getBoolean("key_showExcludedItemOnList", true);
            // Fills displays in place. This keeps the adapter, which holds the same list, in step.
            ProcessCollectorUtil.getRunningApplications(context, pManager, mDbHelper, null, displays, showExcludedItems);
    		
    		// After updating the list, begin collecting the CPU/Mem information here
    		Message msg = mHandler.obtainMessage(MSG_UPDATE_CPU);
        	// Collection starts immediately, whatever the auto-refresh setting is. The handler
        	// then reschedules it every TIME_UPDATE_DELAY ms while auto refresh is on.
        	mHandler.sendMessage(msg);
    		
    		updateView();
    		
    	} catch (Exception e) {
    		Log.e("AdvancedTaskManager", "Error executing linux command", e);
    	}
    }
    
    private void updateView() {
		// update the summary line with data about available memory
		try {
			// display the available number of bytes
			ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			actManager.getMemoryInfo( memInfo );
			
			StringBuffer summaryText = new StringBuffer();
			summaryText.append(getResources().getString(R.string.free_mem));
			// Decimal megabytes. For example, 524,288,000 available bytes shows as 524MB.
			summaryText.append(memInfo.availMem / 1000000L + "MB");
			summaryText.append(",  ");
			summaryText.append(getResources().getString(R.string.number_of_processes));
			summaryText.append(displays.size());
			
			TextView summaryTextView = (TextView) findViewById(R.id.summaryText);
			summaryTextView.setText(summaryText.toString());
    
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		
		// The adapter is created once over the displays list itself. Sorting and in-place edits
		// show up after notifyDataSetChanged.
		if (listAdapter == null) {
			listAdapter = new IconTextArrayAdapter(this, android.R.layout.simple_list_item_1, displays, ActivityUtil.isTablet(this));
			setListAdapter(listAdapter);
		}

		listAdapter.notifyDataSetChanged();

    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getResources().getString(R.string.actions));
        // These item ids must match the cases in onContextItemSelected. Both Exclude and Remove
        // exclusion are offered. Each one does nothing to the data when the row is already in that
        // state.
        menu.add(0, 1, 0, SWITCHTO);
        menu.add(0, 2, 0, ENDTASK);
        menu.add(0, 3, 0, EXCLUDE);
        menu.add(0, 4, 0, INCLUDE);
        menu.add(0, 5, 0, UNINSTALL);
    }
	
    /**
     * A context menu was seleted for a particular line on the list, process the "action" chosen by the user.
     */
	@Override 
    public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {
	    case 1:
	    	switchToApplication(info.position);
	    	return true;
	    case 2:
	    	endApplication(info.position); 
	    	return true;
	    case 3:
	    	excludeItem(info.position);
	    	return true;
	    case 4:
	    	removeExcludedItem(info.position);
	    	return true;
	    case 5:
	    	uninstallApplication(info.position);
	    	return true;
	    default:
	        return super.onContextItemSelected(item);
	    }
	}
	
	private void excludeItem(int position) {
		IconText iconText = displays.get(position);
		// add the item only if it currently isn't already "excluded"
		if (!iconText.isExcluded) {
			String packageName = getPackageName(iconText);
			mDbHelper.createNewExcludedItem(packageName);
			iconText.isExcluded = true;
			// End buttons skip excluded rows anyway. Clearing the check keeps the row from being
			// counted as selected.
			iconText.isChecked = false;
		}
    	updateView();
	}

	
	private void switchToApplication(int position) {
		// Queried on every switch. The first MAIN activity found in the package is the one
		// launched.
		activities = pManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN), 0);
		if (displays == null) {
			updateTaskList();
		}
		ActivityInfo actInfo;
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		for (int i = 0; i < activities.size(); i++) {
			actInfo = activities.get(i).activityInfo;
		
			// searches each activityInfo to match with the one we want to launch
			if ( getPackageName(position).equals(actInfo.packageName) ) {	
				intent.setClassName(actInfo.packageName, actInfo.name);
				
				if (actInfo.packageName.equals("com.obrofen.taskManager")) {
					// Re-activating Task Mgr: clear the activities on top of it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					// Other applications are launched in their own task
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				break;
			}
		}
		startActivity(intent);

	}

	public void endApplication(int position) {
		String packageName = getPackageName(position);
		endApplication(packageName);
		updateTaskList();
	}
	
	private String getPackageName(int position) {
		return getPackageName(displays.get(position));
	}
	private String getPackageName(IconText iconText) {
		String packageName = iconText.packageName;
		// Falls back to the row text when no package name was recorded. All lookups by package go
		// through here.
		if (packageName == null) {
			packageName = iconText.mText;
		}
		return packageName;
	}
	
	private void uninstallApplication(int position) {
    	String packageName = getPackageName(position);
		Intent intent = new Intent(Intent.ACTION_DELETE);
		// This builds a "package:<name>" URI. ACTION_DELETE hands it to the system uninstall
		// prompt.
		Uri data = Uri.fromParts("package", packageName, null);
		intent.setData(data);
		startActivity(intent);
	}
	
	private void removeExcludedItem(int position) {
		IconText iconText = displays.get(position);
		// remove
		if (iconText.isExcluded) {
			String packageName = getPackageName(iconText);
			mDbHelper.removeExcludedItem(packageName);
			iconText.isExcluded = false;
			updateView();
		} 
	}
	
	
	/**
	 * Show the dialog menu (list of actions) to the user.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		IconText iconText = displays.get(position);
		if (iconText.isExcluded) {
			// The single builder is reused. setItems replaces the previous row's listener each
			// time.
			dialog.setItems(excludedActions, new ExcludedDialogOnClickListener(position));
		} else {
			dialog.setItems(actions, new DialogOnClickListener(position));
		}
		dialog.show(); 
	}
	
	protected class DialogOnClickListener implements DialogInterface.OnClickListener{
		private int position;
	
		public DialogOnClickListener(int position) {
			this.position = position;
		}
	
    	public void onClick(DialogInterface dialog, int which) {
    		if (displays == null) {
	    		updateTaskList();
    		}

    		// match the chosen entry by its label
    		if (actions[which].equals(ENDTASK)) {
    			endApplication(position);
	    	} else if (actions[which].equals(SWITCHTO)) {
	    		switchToApplication(position);
    		} else if (actions[which].equals(EXCLUDE)) {
    			excludeItem(position);
	    	} else if (actions[which].equals(UNINSTALL)) {
	    		uninstallApplication(position);
	    	} else {
				dialog.dismiss();
			}
		} 
	} 

	
	/**
	 * Same as normal Dialog Listener, but supports running again on entry that is "excluded"
	 * The only difference is the list of possible actions is different,
	 * instead of "exclude", we'd see "include".
	 */
	protected class ExcludedDialogOnClickListener implements DialogInterface.OnClickListener{
		private int position;
	
		public ExcludedDialogOnClickListener(int position) {
			this.position = position;
		}
	
    	public void onClick(DialogInterface dialog, int which) {
    		
    		if (displays == null) {
	    		updateTaskList();
    		}

    		// Same method as above, but add a new function.
    		// "include" toggles 
    		if (excludedActions[which].equals(ENDTASK)) {
    			endApplication(position);
	    	} else if (excludedActions[which].equals(SWITCHTO)) {
	    		switchToApplication(position);
    		} else if (excludedActions[which].equals(INCLUDE)) {
    			removeExcludedItem(position);
	    	} else if (excludedActions[which].equals(UNINSTALL)) {
	    		uninstallApplication(position);
	    	} else {
				dialog.dismiss();
			}
		} 
	} 
	
	
	public void launchPreferences() {
		Intent intent = new Intent(context, PreferencesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	    startActivity(intent);	
	}

	
	private IconText findIconText(String packageName) {
		IconText found = null;
		// Returns the first row with this package name, or null when none is shown.
		for (int i=0 ; i < displays.size(); i++) {
			String tempPackageName = getPackageName(i);
			if (tempPackageName.equals(packageName)) {
				found = displays.get(i);
				break;
			}
		}
		return found;
	}


    /**
     * When clicking on the "name" header, sort the list by name
     */
	public void onNameColumnClick(View v) {
		TextView textView = (TextView) v;
		Drawable[] drawables = textView.getCompoundDrawables(); // [left, top, right, bottom]
		Drawable arrowUpDrawable = resources.getDrawable(R.drawable.ic_arrow_up);
		Drawable arrowDownDrawable = resources.getDrawable(R.drawable.ic_arrow_down);

		// A left drawable marks the column currently sorted. The first click on an unmarked column
		// always sorts ascending and clears the other columns' arrows.
		if (drawables[0] == null) {
			// an arrow isn't presently decorating this name column, add it in a default direction
			textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
			Collections.sort(displays);
			ascendingSort = true;
			
			TextView sizeColumn = (TextView) findViewById(R.id.ApplicationActivitySizeColumn);
			if (sizeColumn != null) {
				sizeColumn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			
			TextView memColumn = (TextView) findViewById(R.id.ApplicationActivityMemColumn);
			if (memColumn != null) {
				memColumn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			
			TextView cpuColumn = (TextView) findViewById(R.id.ApplicationActivityCPUColumn);
			if (cpuColumn != null) {
				cpuColumn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		} else {
			// altenate in each direction
			if (ascendingSort) {
				textView.setCompoundDrawablesWithIntrinsicBounds(arrowDownDrawable, null, null, null);
				Collections.sort(displays, new IconTextDescendingNameSortComparator());
				ascendingSort = false;
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
				// don't even have to supply a comparator, the natural order is ASC by name(String)
				Collections.sort(displays);
				ascendingSort = true;
			}
		}
		updateView();
	}

	public void onRefreshClick(View v) {
		updateTaskList();
	}

    /**
     * When clicking on the "mem" header, sort the list by mem
     */
	public void onMemColumnClick(View v) {
		TextView textView = (TextView) v;
		Drawable[] drawables = textView.getCompoundDrawables(); // [left, top, right, bottom]
		
		Drawable arrowUpDrawable = resources.getDrawable(R.drawable.ic_arrow_up);
		Drawable arrowDownDrawable = resources.getDrawable(R.drawable.ic_arrow_down);

		// Same marker rule as the name column. The first click sorts ascending by memory and
		// clears the other headers.
		if (drawables[0] == null) {
			// an arrow isn't presently decorating this name column, add it in a default direction
			textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
			Collections.sort(displays, new IconTextMemSortComparator());
			ascendingSort = true;
			
			TextView nameColumn = (TextView) findViewById(R.id.ApplicationActivityNameColumn);
			if (nameColumn != null) {
				nameColumn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			
			TextView sizeColumn = (TextView) findViewById(R.id.ApplicationActivitySizeColumn);
			if (sizeColumn != null) {
				sizeColumn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			
			TextView cpuColumn = (TextView) findViewById(R.id.ApplicationActivityCPUColumn);
			if (cpuColumn != null) {
				cpuColumn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		} else {
			// altenate in each direction
			if (ascendingSort) {
				textView.setCompoundDrawablesWithIntrinsicBounds(arrowDownDrawable, null, null, null);
				Collections.sort(displays, new IconTextDescendingMemSortComparator());
				ascendingSort = false;
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
				Collections.sort(displays, new IconTextMemSortComparator());
				ascendingSort = true;
			}
		}
		updateView();
	}

	public void showExcludeList() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("排除列表");
		
		// The cursor is kept in a field because the dialog listeners read it later. It is closed
		// by the Remove button or the dialog's cancel, or right away when it is empty.
		exclusionListCursor = mDbHelper.fetchList();
		if (exclusionListCursor.getCount() == 0) {
			ad.setMessage(getResources().getString(R.string.no_items));
			exclusionListCursor.close();
		} else {
			// there are exclusions, show the single-choice list and handle scenarios where clicked, or not...

	        
	        // Cancel, back or a tap outside: the choice is dropped and the cursor closed.
	        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        	public void onCancel(DialogInterface dialog) {
	        		deletionItem = null;
	        		exclusionListCursor.close();
	        	}
	        });
	        try {
	        	// grab the list
	        	String[] excludeListItems = new String[exclusionListCursor.getCount()];
	           
	        	// iterate and retrieve a friendly name for each item that's been excluded
	        	do {
	        		// The cursor starts before the first row and the count is known to be
	        		// non-zero, so this do-while visits every row once. Column 1 holds the package
	        		// name.
	        		exclusionListCursor.moveToNext();
		        	String packageName = exclusionListCursor.getString(1);
		        	String appName = ProcessCollectorUtil.getApplicationName(this, packageName);
		        	// The array is filled in cursor order. Because of this, the single-choice
		        	// index below maps straight back to the cursor position.
		        	excludeListItems[exclusionListCursor.getPosition()] = appName;
	        	} while (!exclusionListCursor.isLast());
	        	
	            ad.setSingleChoiceItems(excludeListItems, -1, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int id) {
	            		// set the cursor to the given position
	            		exclusionListCursor.moveToPosition(id);
	            	 	deletionItem = exclusionListCursor.getString(1);
	            	}
	           	})
	            	.setPositiveButton(getResources().getString(R.string.remove), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	// now "delete"
	                    	if (deletionItem != null) {
	                    		mDbHelper.removeExcludedItem(deletionItem);

	                    		// find the matching application and make it "unexcluded"
	                    		IconText iconText = findIconText(deletionItem);
	                    		if (iconText != null) {
	                    			iconText.isExcluded = false;
	                    		} else {
	                    			Log.i(APPLICATIONLISTVIEW, "Name was not found " + deletionItem);
	                    		}
	                    	}
	                    	// reset
	                    	deletionItem = null;
	                    	exclusionListCursor.close();
	                    	
	                    	updateView();
	                    }
	                })
	                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                         dialog.cancel();
	                         exclusionListCursor.close();
	                    }
	                });
	        } catch (Exception exp) {
	        	exp.printStackTrace();
	        }
		}
		ad.show();
		
	}

	protected void onDestroy() {
	    super.onDestroy();
	    // Nulling displays tells a still-running background task to skip its update.
	    mDbHelper.close();
	    displays = null;
	}

	public class CPUAndMemoryUsageThread extends AsyncTask<Object, Integer, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * The context argument is not stored. The task works on the enclosing Activity's fields.
		 */
		protected CPUAndMemoryUsageThread(Context context) {
			super();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			try {
				Map<String, IconText> information = ProcessCollectorUtil.getCPUInformation();
				
				// displays is set to null in onDestroy. The entries are updated in place from the
				// background thread, walking a copy of the list that a sort or refresh on the UI
				// thread leaves alone, and onPostExecute redraws on the UI thread.
				if (displays != null) {
		    		// now iterate over the displays list and populate their CPU/MEM data
					Iterator<IconText> iterator = new ArrayList<IconText>(displays).iterator();
					while (iterator.hasNext()) {
						IconText iconText = iterator.next();
						String packageName = iconText.packageName;
						// Blocks until the size callback answers. This is one of the reasons the
						// work runs in doInBackground.
						iconText.size = getPackageSize(packageName);
						
						if (information.containsKey(packageName)) {
							IconText info = information.get(packageName);
							// we found the matching package name, add this item's data to the lines.
							iconText.cpu = info.cpu;
							iconText.mem = info.mem;
						} else {
							// no CPU/MEM data for this package
							iconText.cpu = "";
							iconText.mem = "";
						}
					}
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			} catch (Throwable e) {
				// ignore any other failure of the background collection
			}
			
			return null;
		}
		
		protected void onPostExecute(Object result) {
			// update the UI
			updateView();
		}
	} 
    
	private volatile long currentPackageSize = -1;
	public long getPackageSize(String packageName) throws Exception {
		PackageManager pm = getPackageManager();
        
        // getPackageSizeInfo is not part of the public PackageManager API, so it is looked up by
        // reflection. Its result arrives through an IPackageStatsObserver callback instead of a
        // return value.
        Method getPackageSizeInfo = pm.getClass().
        getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
        // currentPackageSize is a single shared field, so calls must not overlap. The background
        // task calls this once per row, one after another.
        currentPackageSize = -1;
        getPackageSizeInfo.invoke(pm, packageName,
                new IPackageStatsObserver.Stub() {
        @Override
        public void onGetStatsCompleted(PackageStats packageStats,
                boolean succeeded) throws RemoteException {
        	// Sums code, data and cache bytes. For example, 2,000,000 + 500,000 + 100,000 gives
        	// 2,600,000. None of the three is negative, so the sum never equals the -1 that the
        	// wait loop treats as "no answer yet". A failed query reports no stats; its size counts as 0.
        	currentPackageSize = succeeded ? packageStats.codeSize + packageStats.dataSize + packageStats.cacheSize : 0;
        }
    });
        
        // since this call is asynchronous, we will wait here
        while (true) {
        	if (currentPackageSize == -1) {
        		 Thread.sleep(10);
        	} else {
        		break;
        	}
        }
        
        return currentPackageSize;
	}
	
    /**
     * When clicking on the "Size" header, sort the list by Size
     */
	public void onSizeColumnClick(View v) {
		TextView textView = (TextView) v;
		Drawable[] drawables = textView.getCompoundDrawables(); // [left, top, right, bottom]
		
		Drawable arrowUpDrawable = resources.getDrawable(R.drawable.ic_arrow_up);
		Drawable arrowDownDrawable = resources.getDrawable(R.drawable.ic_arrow_down);

		// Same marker rule. Sizes come from the background task, so rows not yet measured sort by
		// their current value.
		if (drawables[0] == null) {
			// an arrow isn't presently decorating this name column, add it in a default direction
			textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
			Collections.sort(displays, new IconTextSizeSortComparator());
			ascendingSort = true;
			
			TextView nameColumn = (TextView) findViewById(R.id.ApplicationActivityNameColumn);
			if (nameColumn != null) {
				nameColumn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			
			TextView memColumn = (TextView) findViewById(R.id.ApplicationActivityMemColumn);
			if (memColumn != null) {
				memColumn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			
			TextView cpuColumn = (TextView) findViewById(R.id.ApplicationActivityCPUColumn);
			if (cpuColumn != null) {
				cpuColumn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		} else {
			// altenate in each direction
			if (ascendingSort) {
				textView.setCompoundDrawablesWithIntrinsicBounds(arrowDownDrawable, null, null , null);
				Collections.sort(displays, new IconTextDescendingSizeSortComparator());
				ascendingSort = false;
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null , null);
				Collections.sort(displays, new IconTextSizeSortComparator());
				ascendingSort = true;
			}
		}
		updateView();
	}

    /**
     * When clicking on the "cpu" header, sort the list by cpu
     */
	public void onCPUColumnClick(View v) {
		TextView textView = (TextView) v;
		Drawable[] drawables = textView.getCompoundDrawables(); // [left, top, right, bottom]
		
		Drawable arrowUpDrawable = resources.getDrawable(R.drawable.ic_arrow_up);
		Drawable arrowDownDrawable = resources.getDrawable(R.drawable.ic_arrow_down);

		// Same marker rule. CPU values can be blank for packages the snapshot did not include.
		if (drawables[0] == null) {
			// an arrow isn't presently decorating this name column, add it in a default direction
			textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
			Collections.sort(displays, new IconTextCPUSortComparator());
			ascendingSort = true;
			
			TextView nameColumn = (TextView) findViewById(R.id.ApplicationActivityNameColumn);
			if (nameColumn != null) {
				nameColumn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}

			TextView memColumn = (TextView) findViewById(R.id.ApplicationActivityMemColumn);
			if (memColumn != null) {
				memColumn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			
			TextView sizeColumn = (TextView) findViewById(R.id.ApplicationActivitySizeColumn);
			if (sizeColumn != null) {
				sizeColumn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		} else {
			// altenate in each direction
			if (ascendingSort) {
				textView.setCompoundDrawablesWithIntrinsicBounds(arrowDownDrawable, null, null , null);
				Collections.sort(displays, new IconTextDescendingCPUSortComparator());
				ascendingSort = false;
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null , null);
				Collections.sort(displays, new IconTextCPUSortComparator());
				ascendingSort = true;
			}
		}
		updateView();
	}
	
	private void showChangeLogDialog() {
		// show a Change Log; once it is cancelled the choice of how to kill tasks is offered
		AlertDialog.Builder changeLogDialog = com.obrofen.taskManager.util.ActivityUtil.getChangeLogDialog(this);

		changeLogDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// only act if the change log hasn't been marked as seen yet
				if (!sharedPreferences.getBoolean("key_showChangeDialog40", false)) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("key_showChangeDialog40", true);
					editor.commit();
					
					// show the dialog now about the 2 options to killing tasks
					showHowToKillAnAppDialog();
				}
			}});

		changeLogDialog.show();
	}
	/**
	 * Show a Dialog with the option to set a preference for fastKill or not.
	 */
	private void showHowToKillAnAppDialog() {
		// see if the user has made a choice already
		if (!sharedPreferences.getBoolean("key_showKillAppChoiceOnce", false)) {		
			// only pop up for this first choice if Applications Tab is in foreground
			if (((TabletApplicationsTabActivity) this.getParent()).getCurrentTab() == 0) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle("How to kill an App");
				
				CharSequence[] items = {"结束进程 (自动并且更快)", " 通过手机详细资料结束 (更可靠但是更慢)"};
				
				alertDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						String value;
						if (id == 0) {
							value = "结束进程 (自动并且更快)";
						} else {
							// Stored without the leading space shown in the list item. Only the
							// first string is ever tested for, so the difference does not change
							// behaviour.
							value = "通过手机详细资料结束 (更可靠但是更慢)";
						}
						editor.putString("key_killAppChoice", value);
						editor.commit();
						dialog.cancel();
					}
				});
				// remember that this dialog has been shown
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("key_showKillAppChoiceOnce", true);
				editor.commit();
				
				alertDialog.show();
			} 
		}
	}
	
}
