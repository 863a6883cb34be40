/*
 * Lists running applications and lets the user end, switch to, exclude, re-include or uninstall
 * them, and sort them by name or memory. updateTaskList asks ProcessCollectorUtil to fill
 * informationList with memory figures and displays with running apps; updateView then writes a
 * free-memory and process-count summary and refreshes the one adapter bound to displays.
 * Exclusions are stored through mDbHelper, which onCreate opens before the first list load and
 * onDestroy closes. Every end path goes through endApplication(String), which reads the
 * key_killAppChoice preference to either restart the package or open its details screen. The row
 * handlers, dialog listeners and sort handlers all work on the shared displays list, and on
 * ascendingSort or the exclude-list cursor.
 */
package com.obrofen.taskManager.taskManager2.ui.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrofen.taskManager.IconText;
import com.obrofen.taskManager.R;
import com.obrofen.taskManager.taskManager2.util.IconTextDescendingMemSortComparator;
import com.obrofen.taskManager.taskManager2.util.IconTextDescendingNameSortComparator;
import com.obrofen.taskManager.taskManager2.util.IconTextMemSortComparator;
import com.obrofen.taskManager.ui.IconTextArrayAdapter;
import com.obrofen.taskManager.ui.MainTabHostActivity;
import com.obrofen.taskManager.ui.application.ExcludedListAdapter;
import com.obrofen.taskManager.util.ActivityUtil;
import com.obrofen.taskManager.util.ProcessCollectorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApplicationsActivity extends ListActivity {
	
	/**
	 * Appended to key_showChangeDialog, so the change-log dialog is shown once for each value; a
	 * new value makes it appear again.
	 */
	static final private String version = "40";
	private static final String APPLICATIONLISTVIEW = "ATM_APPLICATIONLISTVIEW";
	
	
	private Context context; // the interface context
    private SharedPreferences sharedPreferences;
	
	private List<ResolveInfo> activities;
	private IconTextArrayAdapter listAdapter;
	
	private PackageManager pManager;
    private AlertDialog.Builder dialog;
	private AlertDialog.Builder changeLogDialog;
	
	private ArrayList<IconText> displays = new ArrayList<IconText>(); // List of applications (ICON) to be displayed in the listview
	private ArrayList<IconText> informationList = new ArrayList<IconText>();
    
	private static final String ENDTASK = "结束任务";
	private static final String SWITCHTO = "切换至";
	private static final String EXCLUDE = "排除";
	private static final String INCLUDE = "移除排除";
    private static final String UNINSTALL = "卸载";
    private static final String CANCEL = "取消";
    /**
     * The dialog listeners look up the chosen label by its index and compare strings, so this
     * order is the dialog order; the two arrays differ only in EXCLUDE versus INCLUDE.
     */
    private String[] actions = new String[] { SWITCHTO, ENDTASK, EXCLUDE, UNINSTALL, CANCEL };
    private String[] excludedActions = new String[] { SWITCHTO, ENDTASK, INCLUDE, UNINSTALL, CANCEL };
    
    
	/**
	 * Starts false, so the first check-all click checks every row.
	 */
	private boolean checkAllState = false;
	private Resources resources = null;
    /**
     * Shared by the name and memory column handlers; true means the last sort was ascending.
     */
    private boolean ascendingSort = false;
    
    /**
     * Package picked in the exclude-list dialog; null means nothing has been picked yet.
     */
    private String deletionItem = null;    
    private Cursor exclusionListCursor = null;
	private ExcludedListAdapter mDbHelper;
	
    public static final int MSG_UPDATE_CPU = 1;
    
    public static final long TIME_UPDATE_DELAY = 3000;

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
    	// Same preferences file that killTaskManagerProcess opens by name.
    	sharedPreferences = getSharedPreferences("com.obrofen.taskManager_preferences", 0);
		setContentView(R.layout.activity_applications);
		
	    // Must be open before updateTaskList, which passes it to ProcessCollectorUtil.
	    mDbHelper = new ExcludedListAdapter(this);
        mDbHelper.open();
        
        // The flag is only written by the dialog's cancel listener, so the change log keeps
        // showing until it is cancelled once.
        if (!sharedPreferences.getBoolean("key_showChangeDialog"+version, false))
        	showChangeLogDialog();

        registerForContextMenu(getListView());
        resources = getResources();
        dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.actions));
		
        // Get the application context
        context = this;

        // The hint is hidden when the kill-process method is chosen (also the default) and shown
        // when apps are ended through the details screen.
        TextView textView = (TextView) findViewById(R.id.applicationtab_explanation_text);
        if(textView != null) {
			String killAppPreference = sharedPreferences.getString(
					"key_killAppChoice", "结束进程 (自动并且更快)");
			if (killAppPreference.equals("结束进程 (自动并且更快)")) {
				textView.setVisibility(View.GONE);
			} else {
				textView.setVisibility(View.VISIBLE);
			}
		}

        updateTaskList();
	}

	/**
	 * The image is chosen from the state before the flip. Every row, excluded ones too, gets the
	 * new flag, but the end buttons still skip excluded rows.
	 */
	public void onCheckAllClick(View v) {
		ImageView view = (ImageView) v;
    	if (checkAllState) {
    		view.setImageDrawable(resources.getDrawable(R.drawable.uncheck2));
    	} else {
    		view.setImageDrawable(resources.getDrawable(R.drawable.checked2));    		
    	}    	
    	checkAllState = !checkAllState;
    	for (int i=0; i<displays.size(); i++) {
    		IconText currentLine = displays.get(i);
    		currentLine.isChecked = checkAllState;
    	}
    	updateView();
	}
	
	/**
	 * Ends each checked, non-excluded row. This app's own row is held back until the loop is done,
	 * so killing its own process cannot stop the others from being ended; it then hides the
	 * notification icon and kills by pid.
	 */
	public void onButtonEndClick(View v) {
		IconText taskManagerIconText = null;
		for (int i=0; i<displays.size(); i++) {
        	IconText currentLine = displays.get(i);
    		String packageName = getPackageName(currentLine);
        	if (currentLine.isChecked && !displays.get(i).isExcluded) {
        		if (packageName.equals("com.obrofen.taskManager")) {
        			taskManagerIconText = currentLine;
        		} else {
        			endApplication(packageName);
        		}
        	}
        }
    	
        if (taskManagerIconText != null) {
			MainTabHostActivity.disableNotificationIcon(context);
			android.os.Process.killProcess(taskManagerIconText.pid);
        }
		
		updateTaskList();
	}
	
	/**
	 * The seen flag for this version is written only on cancel, and cancel is also the only path
	 * that leads to the kill-method chooser.
	 */
	private void showChangeLogDialog() {
		changeLogDialog =  ActivityUtil.getChangeLogDialog(this);
		changeLogDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (!sharedPreferences.getBoolean("key_showChangeDialog"+version, false)) {
					SharedPreferences.Editor ed = sharedPreferences.edit();
					ed.putBoolean("key_showChangeDialog"+version, true);
					ed.commit();
					showHowToKillAnAppDialog();
				}
			}
		});
		changeLogDialog.show();
	}

	/**
	 * Asked at most once. The flag is committed before show, so leaving without a choice still
	 * counts. The early return for a non-first tab sets no flag. The cast assumes the parent is an
	 * ApplicationsTabActivity.
	 */
	private void showHowToKillAnAppDialog() {
		boolean alreadyAsked = sharedPreferences.getBoolean("key_showKillAppChoiceOnce", false);
		if (alreadyAsked) {
			return;
		}
		if (((ApplicationsTabActivity)getParent()).getCurrentTab() != 0) {
			// don't show until the application tab is the current tab
			return;
		}
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("How to kill an App");
        
    	final CharSequence[] items = {"结束进程 (自动并且更快)", "通过手机详细资料结束 (更可靠但是更慢)"};
	
    	// Item 0, the kill-process method, is preselected.
    	alertDialog.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
	    	SharedPreferences.Editor edit = sharedPreferences.edit();
	    	// These exact strings are compared with equals in onCreate and endApplication, so both
	    	// places must use the same text.
	    	String value = id==0?"结束进程 (自动并且更快)":"通过手机详细资料结束 (更可靠但是更慢)";
			edit.putString("key_killAppChoice", value);
			edit.commit();	
			dialog.cancel();
		}
	    });

		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putBoolean("key_showKillAppChoiceOnce", true);
		edit.commit();
		
		alertDialog.show();
	}

	
	@Override
	public void onBackPressed() {
		// After the default back handling, HomeActivity is brought up with clear-top and the
		// SHOW_HOME extra.
		super.onBackPressed();
		
	    Intent i = new Intent(this, HomeActivity.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    i.putExtra(HomeActivity.SHOW_HOME, true);
	    
		startActivity(i);

	} 

	public void onButtonRefreshClick(View v) {
		updateTaskList();
	}
	
	/**
	 * Like onButtonEndClick but ignores the checks: every non-excluded row is ended. For this
	 * app's own row it only hides the notification icon and finishes.
	 */
	public void onButtonEndAllClick(View v) {
		IconText taskManagerIconText = null;
		for (int i=0; i<displays.size(); i++) {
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
			MainTabHostActivity.disableNotificationIcon(context);
			finish();
        }
		
		updateTaskList();
	}
	
	/**
	 * A missing preference falls back to the kill-process default, so a fresh install takes the
	 * restartPackage path.
	 */
	public void endApplication(String packageName) {
	    String killAppPreference = sharedPreferences.getString("key_killAppChoice", "结束进程 (自动并且更快)");
	    if (killAppPreference.equals("结束进程 (自动并且更快)")) {
	    	killBackgroundProcess(packageName);
	    } else {
	    	com.obrofen.commonAndroidLibrary.util.ActivityUtil.startApplicationDetailsActivity(this, packageName);
	    }
	}
	
	/**
	 * This app's own package goes to killTaskManagerProcess; any other package is handed to
	 * ActivityManager.restartPackage.
	 */
	public void killBackgroundProcess(String packageName) {
		if (packageName.equals("com.obrofen.taskManager")) {
			killTaskManagerProcess(this);
		} else {
			ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		    am.restartPackage(packageName);
		}
	}
	
	public void killTaskManagerProcess(Context context) {
        SharedPreferences sp = context.getSharedPreferences("com.obrofen.taskManager_preferences", 0);
        // Build.VERSION.SDK is a string, so it is parsed before comparing. Below Froyo, with the
        // end-frequency setting at "0" or unset, the package restarts itself; otherwise the
        // notification is hidden, the activity finishes and the VM exits.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO && sp.getString("key_serviceEndFrequency", "0").equals("0")) {
        	((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).restartPackage("com.obrofen.taskManager");
        } else {
        	MainTabHostActivity.disableNotificationIcon(context);
    		finish();
            System.exit(0);
        }				
	}

	private void updateTaskList() {
		try {
            pManager = this.getPackageManager(); 

            // Memory figures are gathered first; an empty result is passed below as null rather
            // than as an empty list.
            ProcessCollectorUtil.getMemoryOnlyForRunningApplications(context, informationList);

            // Defaults to true, so excluded apps stay visible unless the user turns them off.
            boolean showExcludedItems = sharedPreferences.getBoolean("key_showExcludedItemOnList", true);
            ProcessCollectorUtil.getRunningApplications(context, pManager, mDbHelper, (informationList.size()==0)?null:informationList, true, displays, showExcludedItems);

			updateView();         	
        } catch (Exception error) {
        	Log.e("AdvancedTaskManager", "Error executing linux command", error);
        }
	}
	
    private void updateView() {		
		if (displays != null) {
			ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
	        actManager.getMemoryInfo(memInfo);
	        StringBuffer summaryText = new StringBuffer();
	        summaryText.append(getResources().getString(R.string.free_mem));
	        // availMem is in bytes and divided by 10^6 with integer division; for example
	        // 524,288,000 bytes shows as 524MB.
	        summaryText.append(memInfo.availMem/1000000 + "MB");
	        summaryText.append(",  ");
	        summaryText.append(getResources().getString(R.string.number_of_processes));
	        summaryText.append(displays.size());
			TextView summaryTextView = (TextView)findViewById(R.id.summaryText);
			summaryTextView.setText(summaryText.toString());
        }
    	
		// The adapter is built once over the displays list object, and later calls only notify it.
		// In-place sorts and refills are seen; replacing the list object would not be.
		if (listAdapter == null) {
	    	listAdapter = new IconTextArrayAdapter(this, android.R.layout.simple_list_item_1, displays, false);
			setListAdapter(listAdapter);			
		}
		listAdapter.notifyDataSetChanged();
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getResources().getString(R.string.actions));
		// These ids, 1 to 5, must match the switch in onContextItemSelected. Exclude and include
		// are both offered; each handler checks the row's state, so the wrong one changes nothing.
		menu.add(0, 1, 0, SWITCHTO);
		menu.add(0, 2, 0, ENDTASK);
		menu.add(0, 3, 0, EXCLUDE);
		menu.add(0, 4, 0, INCLUDE);
		menu.add(0, 5, 0, UNINSTALL);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// info.position indexes displays directly, since the list adapter is built on that list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case 1:
				switchToApplication(info.position);
				handled = true;
				break;
			case 2: 
				endApplication(info.position);
				handled = true;
				break;
			case 3: 
				excludeItem(info.position);
				handled = true;
				break;
			case 4: 
				removeExcludedItem(info.position);
				handled = true;
				break;
			case 5: 
				uninstallApplication(info.position);
				handled = true;
				break;
			default:
				// Unknown ids go to the default handling.
				return super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Stores the package, marks the row excluded and clears its check. A row that is already
	 * excluded is left as is, but the view is refreshed anyway.
	 */
	private void excludeItem(int position) {
		// mark item as excluded and add it to the excluded list
  		IconText iconText = displays.get(position);
		if (!iconText.isExcluded) {
  			String packageName = getPackageName(iconText);
			mDbHelper.createNewExcludedItem(packageName);
			iconText.isExcluded = true;
			iconText.isChecked = false;
  		}		
		updateView();
	}

	private void switchToApplication(int position) {
		// Picks the first ACTION_MAIN activity whose package matches the row. This app's own
		// activity is reused with clear-top; others get a new task.
		activities = pManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN), 0);
		if (displays == null) updateTaskList();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		for (int i=0; i<activities.size(); i++) {
			ActivityInfo actInfo = activities.get(i).activityInfo;
			if (getPackageName(position).equals(actInfo.packageName)) {
				intent.setClassName(actInfo.packageName, actInfo.name);
				if (actInfo.packageName.equals("com.obrofen.taskManager")) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
				}
				break;
			}
		}
		startActivity(intent);
	}
	
	/**
	 * Ends the row's app by the chosen method and then reloads the list.
	 */
	public void endApplication(int position) {
	    String packageName = getPackageName(position);
		endApplication(packageName);
		updateTaskList(); 	
	}
	
	private String getPackageName(int position) {
		return getPackageName(displays.get(position));
	}
	
	/**
	 * Falls back to the display text when the row has no package name.
	 */
	private String getPackageName(IconText iconText) {
		String packageName = iconText.packageName;
		if (packageName == null) packageName = iconText.mText;
		return packageName;
	}
	
	private void uninstallApplication(int position) {
		String packageName = getPackageName(position);
		// ACTION_DELETE with a package: URI hands the package to the system uninstall prompt.
		Intent intent = new Intent(Intent.ACTION_DELETE);
		Uri uri = Uri.fromParts("package", packageName, null);
		intent.setData(uri);
		startActivity(intent);		
	}
	
	private void removeExcludedItem(int position) {
		// remove item from the excluded list and mark it as included
  		IconText iconText = displays.get(position);
		if (iconText.isExcluded) {
  			String packageName = getPackageName(iconText);
			// Only rows that are currently excluded are changed; otherwise nothing is stored and
			// the view is not refreshed.
			mDbHelper.removeExcludedItem(packageName);
			iconText.isExcluded = false;
			updateView();
  		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		IconText iconText = displays.get(position);
		// Excluded rows get excludedActions, which offers include in place of exclude.
		if (iconText.isExcluded) {
			// The one shared builder is reused; setItems replaces the previous listener and its
			// captured position on each click.
			dialog.setItems(excludedActions, new ExcludedDialogOnClickListener(position));			
		} else {
			dialog.setItems(actions, new DialogOnClickListener(position));			
		}
        dialog.show();  
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Resources resources =  getResources();
		// Ids 0 and 1 must match the switch in onOptionsItemSelected.
		menu.add(0, 0, 0, resources.getString(R.string.exclude_list)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(1, 1, 1, resources.getString(R.string.preferences)).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		switch (item.getItemId()) {
		case 0: 
			showExcludeList();
			handled = true;
			break;
		case 1: 
			launchPreferences();
			handled = true;
			break;
		default:		
		}
		
		// Returns false for ids not added in onCreateOptionsMenu.
		return handled;
	}

	private void launchPreferences() {
		Intent intent = new Intent(context, PreferencesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(intent);		
	}

	/**
	 * Linear search; returns null when the package has no row, for example when it is not running
	 * or excluded rows are hidden.
	 */
	private IconText findIconText(String packageName) {
		for (int i=0; i<displays.size(); i++) {
			if (getPackageName(i).equals(packageName)) {
				return displays.get(i);
			}
		}
		return null;		
	}
	
	public void onNameColumnClick(View v) {
		TextView textView = (TextView) v;
		
		Drawable[] drawables = textView.getCompoundDrawables();
		Drawable arrowUpDrawable = resources.getDrawable(R.drawable.ic_arrow_up);
		Drawable arrowDownDrawable = resources.getDrawable(R.drawable.ic_arrow_down);
		
		// Index 0 is the left compound drawable. An arrow there means this column is the current
		// sort, so a click flips the order. Without one this is the first click, which sorts
		// ascending by IconText's natural order and clears the memory column's arrow. Clicks go
		// ascending, descending, ascending, and so on.
		if (drawables[0] != null ) {
			if (ascendingSort) {  // change to descending order
				textView.setCompoundDrawablesWithIntrinsicBounds(arrowDownDrawable, null, null, null);
				Collections.sort(displays, new IconTextDescendingNameSortComparator());			
				ascendingSort = false; 
			} else {  // change to ascending order
				textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
				Collections.sort(displays);			
				ascendingSort = true; 
			}				
		} else {  // first time 
			textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
			Collections.sort(displays);			
			ascendingSort = true;
			TextView tv2 = (TextView)findViewById(R.id.ApplicationActivityMemColumn);
			if (tv2 != null) {
				tv2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);		
			}
		}
		updateView();
	}
	
	public void onRefreshClick(View v) {
		updateTaskList();
	}
	

	/**
	 * Same toggle as onNameColumnClick, using memory comparators and clearing the name column's
	 * arrow.
	 */
	public void onMemColumnClick(View v) {
		TextView textView = (TextView) v;
		
		Drawable[] drawables = textView.getCompoundDrawables();
		Drawable arrowUpDrawable = resources.getDrawable(R.drawable.ic_arrow_up);
		Drawable arrowDownDrawable = resources.getDrawable(R.drawable.ic_arrow_down);
		
		// ascendingSort is shared with the name column, which is why a first click always starts
		// ascending. Every ascending sort uses IconTextMemSortComparator.
		if (drawables[0] != null ) {
			if (ascendingSort) { // change to descending order
				textView.setCompoundDrawablesWithIntrinsicBounds(arrowDownDrawable, null, null, null);
				Collections.sort(displays, new IconTextDescendingMemSortComparator());
				ascendingSort = false;
			} else { // change to ascending order
				textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
				Collections.sort(displays, new IconTextMemSortComparator());
				ascendingSort = true;				
			}
		} else {  // first time 
			textView.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
			Collections.sort(displays, new IconTextMemSortComparator());
			ascendingSort = true;
			TextView tv2 = (TextView)findViewById(R.id.ApplicationActivityNameColumn);
			if (tv2 != null)
				tv2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		updateView();
	}
	
    public void showExcludeList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("排除列表");
        // The cursor is kept in a field so the dialog listeners can read it. It is closed at once
        // when empty, otherwise by the Remove button or the dialog's cancel.
        exclusionListCursor = mDbHelper.fetchList();

        if (exclusionListCursor.getCount() == 0) {
            builder.setMessage(getResources().getString(R.string.no_items));
            exclusionListCursor.close();
        } else {
        	// Cancel, back or a tap outside: the choice is dropped and the cursor closed.
        	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		public void onCancel(DialogInterface dialog) {
        			deletionItem = null;
        			exclusionListCursor.close();
        		}
        	});
        	try {
        		// The cursor starts before the first row, so each pass moves first and uses its
        		// position as the index; three rows fill slots 0, 1 and 2. Empty cursors never get
        		// here.
        		String[] excludeListItems  = new String[exclusionListCursor.getCount()];
        		while(!exclusionListCursor.isLast()) {
        			exclusionListCursor.moveToNext();
        			// Column 1 is read as the package name, used both for the display name and for
        			// removal.
        			String packageName = exclusionListCursor.getString(1);
        			String appName = ProcessCollectorUtil.getApplicationName(this, packageName);
        			excludeListItems[exclusionListCursor.getPosition()] = appName;
        		}
		        // With -1 nothing is preselected, so deletionItem stays null until a row is
		        // tapped.
		        builder.setSingleChoiceItems(excludeListItems, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
		                exclusionListCursor.moveToPosition(id);
		                deletionItem = exclusionListCursor.getString(1);
					}
		        })
		        .setPositiveButton(getResources().getString(R.string.remove), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Remove with no selection just closes the cursor. Otherwise the stored
						// exclusion is dropped and the row, if present, is marked included.
						if (deletionItem != null) {
							mDbHelper.removeExcludedItem(deletionItem);
							IconText iconText = findIconText(deletionItem);
			    			if (iconText != null) {
			    				iconText.isExcluded = false;
			    			} else {
			    				Log.i(APPLICATIONLISTVIEW, "Name was not found " + deletionItem);
			    			}
						}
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
        	} catch(Exception exp) {
        		// A failure while filling the items is only printed; the dialog is still shown
        		// with whatever was set.
        		exp.printStackTrace();
        	}
        }
		builder.show();
    }
    
	@Override
	protected void onResume() {
		// The list reloads on every resume, so changes made elsewhere, such as in preferences or
		// the details screen, show on return.
		updateTaskList();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the exclusion store opened in onCreate. displays becomes null, which the dialog
		// listeners test before acting.
		mDbHelper.close();
		
		displays=null;
	}
	
	/**
	 * Keeps the row position from the time the dialog opened. which indexes actions; CANCEL, or
	 * any label not matched, dismisses the dialog.
	 */
	protected class DialogOnClickListener implements DialogInterface.OnClickListener {
		private int position;
		public DialogOnClickListener(int position) {
			this.position = position;
		}

		public void onClick(DialogInterface dialog, int which) {
			if (displays == null) updateTaskList();
			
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
	 * Same as DialogOnClickListener but over excludedActions, where INCLUDE takes the place of
	 * EXCLUDE.
	 */
	protected class ExcludedDialogOnClickListener implements DialogInterface.OnClickListener {
		private int position;
		public ExcludedDialogOnClickListener(int position) {
			this.position = position;
		}

		public void onClick(DialogInterface dialog, int which) {
			if (displays == null) updateTaskList();
			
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
}
