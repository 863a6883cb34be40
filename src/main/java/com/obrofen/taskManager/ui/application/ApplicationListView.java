/*
 * Shows the running applications in a list and lets the user switch to, end, exclude, re-include
 * or uninstall them. onCreate reads preferences, opens the ExcludedListAdapter database, wires the
 * check-all image and the buttons, then calls updateTaskList. updateTaskList has
 * ProcessCollectorUtil fill the shared displays list, and updateView then rebuilds the summary and
 * the adapter from it. Row taps open an action dialog and long presses open a context menu, and
 * both route to the same per-position helpers, which change displays or the exclusion table and
 * then refresh. This app's own entry is always ended last, through killTaskManagerProcess, because
 * that call may end this process.
 */
package com.obrofen.taskManager.ui.application;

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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrofen.taskManager.IconText;
import com.obrofen.taskManager.R;
import com.obrofen.taskManager.ui.IconTextArrayAdapter;
import com.obrofen.taskManager.ui.InformationViewActivity;
import com.obrofen.taskManager.ui.MainTabHostActivity;
import com.obrofen.taskManager.taskManager2.ui.activities.PreferencesActivity;
import com.obrofen.taskManager.util.ChangeDialogText;
import com.obrofen.taskManager.util.ProcessCollectorUtil;

import java.util.ArrayList;
import java.util.List;

/** This class is responsible for viewing/controlling processes found on the Android device
 *
 */
public class ApplicationListView extends ListActivity {
	/**
	 * version is appended to the key_showChangeDialog preference key, so the change log opens at
	 * start until it has been cancelled once for this value; APPLICATIONLISTVIEW is only used as a
	 * log tag.
	 */
	private static final String version = "40", APPLICATIONLISTVIEW = "ATM_APPLICATIONLISTVIEW";
	/**
	 * These labels fill the dialog arrays and the context menu, and the dialog listeners choose an
	 * action by comparing the tapped label to them with equals, so both sides follow any change
	 * made here.
	 */
	private static final String SWITCHTO = "切换至", ENDTASK = "结束任务", 
		EXCLUDE = "排除", INCLUDE = "移除排除", UNINSTALL = "卸载", CANCEL = "取消";
	private SharedPreferences sharedPreferences;
	private Context context;
	/**
	 * Filled by switchToApplication with every activity that answers ACTION_MAIN.
	 */
	private List<ResolveInfo> activities;
	/**
	 * displays backs the list adapter, and every action looks up rows in it by position;
	 * informationList receives memory data only in memory-only mode and is handed on only when it
	 * is non-empty.
	 */
	private ArrayList<IconText> displays = new ArrayList<IconText>(),
		informationList = new ArrayList<IconText>();
	private ExcludedListAdapter mDbHelper;
	private PackageManager pManager;
	/**
	 * Dialog rows come from these arrays in this order, so the 'which' index of a click maps back
	 * to its label; the two arrays differ only in the third entry, EXCLUDE or INCLUDE.
	 * deletionItem holds the package picked in the exclude-list dialog.
	 */
	private String actions[] = new String[] {SWITCHTO, ENDTASK, EXCLUDE, UNINSTALL, CANCEL}, 
		excludedActions[] = new String[] {SWITCHTO, ENDTASK, INCLUDE, UNINSTALL, CANCEL},
			deletionItem = null;
	private AlertDialog.Builder dialog, changeLogDialog;
	private AccelerometerShakeListener shakeListener;
	/**
	 * checkAllState is the last state set by the check-all image; getMemoryOnly mirrors
	 * key_show_mem_only and is read again before each use, so a preference change takes effect on
	 * the next refresh.
	 */
	private boolean checkAllState = false, getMemoryOnly = false;
	private Resources resources = null;
	/**
	 * Shared by the listeners of the exclude-list dialog, each of which closes it when the dialog
	 * ends.
	 */
	private Cursor exclusionListCursor = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applistview);
        mDbHelper = new ExcludedListAdapter(this);
        // The file is named explicitly so that the static killTaskManagerProcess, which only has a
        // Context, reads the same preferences.
        sharedPreferences = this.getSharedPreferences("com.obrofen.taskManager_preferences", MODE_PRIVATE);
        getMemoryOnly = sharedPreferences.getBoolean("key_show_mem_only", false);
		// shakeListener stays null unless this preference is on, and stopShakeListener checks for
		// that.
		if (sharedPreferences.getBoolean("key_shakeListener", false)) {
			shakeListener = new AccelerometerShakeListener(this);
			shakeListener.start();
		}
		// The change log's cancel listener stores true under this key, so from then on the dialog
		// is not opened at start.
		if (!sharedPreferences.getBoolean("key_showChangeDialog" + version, false)) {
			showChangeLogDialog();
		}
        // Opened before any row action can run, and before updateTaskList hands mDbHelper to
        // ProcessCollectorUtil at the end of onCreate.
        mDbHelper.open();
        registerForContextMenu(getListView());
        resources = getResources();
        ImageView checkAll = (ImageView)findViewById(R.id.checkAll);
        checkAll.setMinimumHeight(35);
        checkAll.setMinimumWidth(35);
        if (checkAllState) {
        	checkAll.setImageDrawable(resources.getDrawable(R.drawable.checked2));
        } else {
        	checkAll.setImageDrawable(resources.getDrawable(R.drawable.uncheck2));
        }
        
        checkAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView view = (ImageView)v;
				if (checkAllState) {
					view.setImageDrawable(resources.getDrawable(R.drawable.uncheck2));
	        	} else {
	        		view.setImageDrawable(resources.getDrawable(R.drawable.checked2));
	        	}
				// The image is swapped first, then the state is flipped and copied to every row,
				// excluded ones included; updateView sets a new adapter so the boxes redraw.
				checkAllState = !checkAllState;
				for (int i = 0; i < displays.size(); i++) {
					IconText currentLine = displays.get(i);
					currentLine.isChecked = checkAllState;
				}	
				updateView();
			}
	    });
        
        View.OnClickListener buttonClickListener= new View.OnClickListener() {
        	public void onClick (View v) {
        		switch (v.getId()) {
        			case R.id.buttonRefresh:
        				updateTaskList();
        				break;
        			case R.id.end:
        				ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        				// This app's own row is only remembered during the loop and ended after
        				// it, because ending it may stop this process before the other packages
        				// are handled.
        				IconText taskManagerIconText = null;
        				for (int i=0; i<displays.size(); i++) {
        					IconText currentLine = displays.get(i);
        					String packageName =  getPackageName(currentLine);
        					if (!packageName.equals("com.obrofen.taskManager")) {
        						// Only rows that are both checked and not excluded are ended.
        						if (currentLine.isChecked && !displays.get(i).isExcluded) {
        							am.restartPackage(packageName);
        						}
        					}
        					if (packageName.equals("com.obrofen.taskManager") && !displays.get(i).isExcluded) {
        						taskManagerIconText = currentLine;
        					}
        				}
        				// This app is ended only when its row was checked as well as not excluded.
        				if (taskManagerIconText != null && taskManagerIconText.isChecked) {
        					killTaskManagerProcess(context, taskManagerIconText.pid);
        				}
        				updateTaskList();
        				break;
        		}
        	}
        };
        
        Button refreshButton = (Button)findViewById(R.id.buttonRefresh);
        refreshButton.setOnClickListener(buttonClickListener);
        
        Button endButton = (Button)findViewById(R.id.end);
        endButton.setOnClickListener(buttonClickListener);
        
        Button endAllButton = (Button)findViewById(R.id.endAll);
        endAllButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick (View v) {
        		// Unlike End, this ignores the check boxes.
        		endAllClick();
        	}
        });
        
        dialog = new AlertDialog.Builder(this);
        if (getMemoryOnly) {
        	TextView memTextView = (TextView)findViewById(R.id.memColumn);
        	memTextView.setVisibility(View.VISIBLE);
        } else {
        	TextView memTextView = (TextView)findViewById(R.id.memColumn);
        	memTextView.setVisibility(View.INVISIBLE);
        }
        dialog.setTitle(getResources().getString(R.string.actions));
        // Set only here, just before the first updateTaskList; the click listeners, updateView and
        // killTaskManagerProcess calls all read it afterwards.
        context = this;
        updateTaskList();
	}
	
	/** This method is called when the 'Kill all' button is clicked */
	public void endAllClick() {
		try {
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			IconText taskManagerIconText = null;
			for (int i = 0; i < displays.size(); i++) {
				IconText iconText = displays.get(i);
				String packageName = getPackageName(iconText);
				if (!packageName.equals("com.obrofen.taskManager")) {
					if (!displays.get(i).isExcluded) {
						am.restartPackage(packageName);
					}
				} else {
					if (!displays.get(i).isExcluded) {
						taskManagerIconText = iconText;
					}
				}
			}
			if (taskManagerIconText != null && !taskManagerIconText.isExcluded) {
				killTaskManagerProcess(context, taskManagerIconText.pid);
			}
			
		} catch (Exception exp) {
			Toast toast = Toast.makeText(context, exp.getLocalizedMessage(), Toast.LENGTH_LONG);
			toast.show();
		}
		updateTaskList();
    }
	
	/**
	 * Rebuilds displays through ProcessCollectorUtil; in memory-only mode memory data is first
	 * gathered into informationList, and null is passed in place of an empty list. Any exception
	 * is logged and updateView is then skipped, leaving the old rows on screen.
	 */
	private void updateTaskList() {
		try {
			pManager = this.getPackageManager();
			getMemoryOnly = sharedPreferences.getBoolean("key_show_mem_only", false);
			if (getMemoryOnly) {
				ProcessCollectorUtil.getMemoryOnlyForRunningApplications(context, informationList);
			}
			// Excluded items are listed unless the user has turned this preference off.
			boolean showExcludedItems = sharedPreferences.getBoolean("key_showExcludedItemOnList", true);
			ProcessCollectorUtil.getRunningApplications(context, pManager, mDbHelper, informationList.size() == 0 ? null : informationList, 
				getMemoryOnly, displays, showExcludedItems);
			if (getMemoryOnly) {
				TextView memTextView = (TextView)findViewById(R.id.memColumn);
				memTextView.setVisibility(View.VISIBLE);
			} else {
				TextView memTextView = (TextView)findViewById(R.id.memColumn);
	        	memTextView.setVisibility(View.INVISIBLE);
			}
			updateView();
		} catch (Exception ex) {
			Log.e("AdvancedTaskManager", "Error executing linux command", ex);
		}
	}
	
	/**
	 * Writes the free-memory and row-count summary, then sets a fresh adapter over displays. The
	 * action helpers call it after changing a row in place, so the change shows without collecting
	 * processes again.
	 */
	private void updateView() {
		ActivityManager actManager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		StringBuffer summaryText = new StringBuffer();
		getMemoryOnly = sharedPreferences.getBoolean("key_show_mem_only", false);
		if (getMemoryOnly) {
			summaryText.append(getResources().getString(R.string.free_mem));
        	// availMem is in bytes and integer-divided by 1,000,000, so 734,512,000 bytes shows as
        	// 734MB.
        	summaryText.append(memInfo.availMem / 1000000 + "MB");
        	summaryText.append(",  " + getResources().getString(R.string.number_of_processes));
        	summaryText.append(displays.size());
		} else {
			summaryText.append(getResources().getString(R.string.free_mem));
			summaryText.append(memInfo.availMem / 1000000 + "MB");
			summaryText.append(",  " + getResources().getString(R.string.number_of_processes));
			summaryText.append(displays.size());
		}
		TextView summaryTextView = (TextView)findViewById(R.id.summaryText);
		summaryTextView.setText(summaryText.toString());
		setListAdapter(new IconTextArrayAdapter(this, android.R.layout.simple_list_item_1, displays));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle(getResources().getString(R.string.actions));
	    // Item ids 1 to 5 are matched in onContextItemSelected; EXCLUDE and INCLUDE are both
	    // offered on every row, and the helpers ignore the one that does not fit the row's current
	    // state.
	    menu.add(0, 1, 0, SWITCHTO);
	    menu.add(0, 2, 0, ENDTASK);
	    menu.add(0, 3, 0, EXCLUDE);
	    menu.add(0, 4, 0, INCLUDE);
	    menu.add(0, 5, 0, UNINSTALL);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  // info.position is the pressed row's index in displays.
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  switch (item.getItemId()) {
	      case 1:
	    	  switchToApplication(info.position);
	          return true;
	      case 2:
	          killProcess(info.position);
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
	
	/**
	 * Stores the package in the exclusion table, marks the row excluded and unchecks it; an
	 * already excluded row is left as it is and only redrawn.
	 */
	private void excludeItem(int position) {
		IconText iconText = displays.get(position);
		if (!iconText.isExcluded) {
			String packageName = getPackageName(iconText);
			mDbHelper.createNewExcludedItem(packageName);
			iconText.isExcluded = true;
			iconText.isChecked = false;
		}
		updateView();
	}
	
	/**
	 * Starts the first ACTION_MAIN activity whose package matches the row. pManager is set by
	 * updateTaskList, which onCreate runs before any row exists. When no activity matches, the
	 * intent is started with no class set.
	 */
	private void switchToApplication(int position) {
		//launch an Intent for the application
		activities = pManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN), 0);
		if (displays == null) {
			updateTaskList();
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		for(int i=0; i < activities.size(); i++) {
		    ActivityInfo actInfo = activities.get(i).activityInfo;
		    if (getPackageName(position).equals(actInfo.packageName)) {
		    	intent.setClassName(actInfo.packageName, actInfo.name);
		    	// This app's own activity is brought back with CLEAR_TOP inside the current task;
		    	// other apps get NEW_TASK so they open in a task of their own.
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
	
	/** This method is called to kill a process
	 * @param position - the location in the displays array_list to attempt to kill
	 */
	public void killProcess(int position) {
		String packageName = getPackageName(position);
		if (packageName.equals("com.obrofen.taskManager")) {
			killTaskManagerProcess(this, displays.get(position).pid);
		} else {
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			am.restartPackage(packageName);
		}
		updateTaskList();
	}
	
	/** This will kill the task manager process
	 * @param context - the application context
	 * @param pid - the process ID of the task manager
	 */
	public static void killTaskManagerProcess(Context context, int pid) {
		SharedPreferences sp = context.getSharedPreferences("com.obrofen.taskManager_preferences", MODE_PRIVATE);
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO && sp.getString("key_serviceEndFrequency", "0").equals("0")) {
			ActivityManager am = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
			am.restartPackage("com.obrofen.taskManager");
		} else {
			MainTabHostActivity.disableNotificationIcon(context);
			android.os.Process.killProcess(pid);
			System.exit(0);
		}
	}
	
	private String getPackageName(int position) {
		return getPackageName(displays.get(position));
	}
	
	/**
	 * Rows without a package name fall back to their text, so that text becomes the key for
	 * ending, exclusion, switching and uninstall.
	 */
	private String getPackageName(IconText iconText) {
		String packageName = iconText.packageName;
		if (packageName == null) {
			packageName = iconText.mText;
		}
		return packageName;
	}
	
	/**
	 * Opens the system uninstall screen for the row's package through an ACTION_DELETE intent with
	 * a package: URI.
	 */
	private void uninstallApplication(int position) {
		String packageName = getPackageName(position);
		Intent intent = new Intent(Intent.ACTION_DELETE);
		Uri data = Uri.fromParts("package", packageName, null);
		intent.setData(data);
		startActivity(intent);
	}
	
	/**
	 * Deletes every table row with this package name and clears the flag; rows that are not
	 * excluded are left alone and not redrawn.
	 */
	private void removeExcludedItem(int position) {
		IconText iconText = displays.get(position);
		if (iconText.isExcluded) {
			String packageName = getPackageName(iconText);
			mDbHelper.removeExcludedItem(packageName);
			iconText.isExcluded = false;
			updateView();
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The same builder is reused, and setItems replaces its items and listener on each tap,
		// binding the tapped position.
		IconText iconText = displays.get(position);
		if (iconText.isExcluded) {
			dialog.setItems(excludedActions, new ExcludedDialogOnClickListener(position));
		} else {
			dialog.setItems(actions, new DialogOnClickListener(position));
		}
		dialog.show();
	}
	
	/**
	 * Keeps the tapped position; which indexes actions, so this listener is only paired with that
	 * array.
	 */
	protected class DialogOnClickListener implements DialogInterface.OnClickListener {
    	private int position;
    	
    	public DialogOnClickListener(int position) {
    		this.position = position;
    	}
    	
    	@Override
		public void onClick(DialogInterface dialog, int which) {
			// displays is set to null only in onDestroy.
			if (displays == null) {
				updateTaskList();
			}
			if (actions[which].equals(ENDTASK)) {
				killProcess(position);
			} else if (actions[which].equals(SWITCHTO)) {
				switchToApplication(position);
			} else if (actions[which].equals(EXCLUDE)) {
				excludeItem(position);
			} else if (actions[which].equals(UNINSTALL)) {
				uninstallApplication(position);
			} else {
				// CANCEL, and any label not matched above, just closes the dialog.
				dialog.dismiss();
			}
		}
    }
	
	/**
	 * Same as DialogOnClickListener, but which indexes excludedActions, whose third entry
	 * re-includes the row.
	 */
	protected class ExcludedDialogOnClickListener implements DialogInterface.OnClickListener {
    	private int position;
    	
    	public ExcludedDialogOnClickListener(int position) {
    		this.position = position;
    	}
    	
    	@Override
		public void onClick(DialogInterface dialog, int which) {
			if (displays == null) {
				updateTaskList();
			}
			if (excludedActions[which].equals(ENDTASK)) {
				killProcess(position);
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Resources resources = getResources();
		// Item ids 0 to 3 are matched in onOptionsItemSelected.
		menu.add(0, 0, 0, resources.getString(R.string.exclude_list)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(1, 1, 1, resources.getString(R.string.preferences)).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(2, 2, 2, resources.getString(R.string.information)).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(2, 3, 3, resources.getString(R.string.change_log)).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				showExcludeList();
				return true;
			case 1:
				launchPreferences();
				return true;
			case 2:
				Intent intent = new Intent();
				intent.setClass(context, InformationViewActivity.class); 
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				context.startActivity(intent);
				return true;
			case 3:
				showChangeLogDialog();
				return true;
		}
		return false;
	}
	
	/**
	 * The builder is made once and reused. Only cancelling records the preference, and the Close
	 * button calls cancel, so after one Close or back press the log no longer opens at start.
	 */
	private void showChangeLogDialog() {
		if (changeLogDialog == null) {
			changeLogDialog = new AlertDialog.Builder(this);
			changeLogDialog.setTitle(getResources().getString(R.string.change_log));
			changeLogDialog.setMessage(ChangeDialogText.getChangeDialogText());
			changeLogDialog.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			changeLogDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel (DialogInterface dialog) {
					if (!sharedPreferences.getBoolean("key_showChangeDialog" + version, false)) {
				    	SharedPreferences.Editor editor = sharedPreferences.edit();
				    	editor.putBoolean("key_showChangeDialog" + version, true);
				    	editor.commit();
				    }
				}
			});
		}
		changeLogDialog.show();
	}
	
	private void launchPreferences() {
		Intent intent = new Intent(context, PreferencesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(intent);
	}
	
	/**
	 * Returns the first row whose package name, or text fallback, matches, or null when none does.
	 */
	private IconText findIconText (String packageName) {
		for (int i = 0; i < displays.size(); i++) {
			if (getPackageName(i).equals(packageName)) {
				return displays.get(i);
			}
		}
		return null;
	}
	
	/** This method is called to show the users dialog of their excluded items */
	public void showExcludeList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("排除列表");
		// This cursor is closed right away when it is empty. Otherwise Remove closes it, or the
		// dialog's cancel.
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
			// -1 preselects no row; each row shows the packageName column of the cursor.
			builder.setSingleChoiceItems(exclusionListCursor, -1, ExcludedListAdapter.KEY_PACKAGE_NAME, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   exclusionListCursor.moveToPosition(id);
		        	   // Column 1 is packageName because fetchList selects _id, packageName and
		        	   // isChecked in that order.
		        	   deletionItem = exclusionListCursor.getString(1);
		           }
				}).setPositiveButton(getResources().getString(R.string.remove), new DialogInterface.OnClickListener() {
					@Override
		        	public void onClick(DialogInterface dialog, int id) {
						// The chosen name is kept only until Remove is pressed or the dialog is
						// cancelled, then reset, so a later dialog starts with no selection.
						if (deletionItem != null) {
							mDbHelper.removeExcludedItem(deletionItem);
							IconText iconText = findIconText(deletionItem);
							// When no listed row has that name, only the database changes and the
							// miss is logged.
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
		        }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        	@Override
		        	public void onClick(DialogInterface dialog, int id) {
		                // cancel() also runs the cancel listener above, which clears deletionItem.
		                dialog.cancel();
		                exclusionListCursor.close();
		            }
		        });
		}
		builder.show();
	}
	
	/** This can be called to put the shake listener to sleep */
	public void stopShakeListener() {
		if (shakeListener != null) {
			shakeListener.stop();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDbHelper.close();
		stopShakeListener();
		// This null is what the checks in the dialog listeners and switchToApplication look for.
		displays = null;
	}
}
