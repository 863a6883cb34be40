/*
 * Hosts four tabs on tablets: running apps, apps on the phone, apps on the SD card, and uninstall.
 * The phone and SD card tabs both use SDCardActivity, told apart by a CURRENT_TAB extra equal to
 * their tab index. The tab opened at start comes from the launching intent's CURRENT_TAB extra.
 * The options menu adds an auto-refresh item whose label flips between two strings. The
 * exclude-list and refresh items show only on tab 0, and both are forwarded to the current
 * activity when it is a TabletApplicationsActivity.
 */
package com.obrofen.taskManager.taskManager2.ui.activities.tablet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.obrofen.taskManager.R;
import com.obrofen.taskManager.taskManager2.ui.activities.PreferencesActivity;
import com.obrofen.taskManager.taskManager2.ui.activities.SDCardActivity;
import com.obrofen.taskManager.taskManager2.ui.activities.UninstallActivity;

public class TabletApplicationsTabActivity extends TabActivity {
    
	public static final String CURRENT_TAB = "currentTab";
	private SharedPreferences sharedPreferences;
	private ProgressBar progressBar;
	/**
	 * Index into refreshLabels: 0 shows the "On" label and 1 the "Off" label. It is seeded from
	 * the preference at startup and then flipped in memory only.
	 */
	private int refreshLabelToggler = 0;
	private static final int MENU_ID_REFRESH = 2;
	private String [] refreshLabels = {"AutoRefresh On", "AutoRefresh Off"};
	
	private TabHost tabHost;
	private TabHost.TabSpec runningTab;
	private TabHost.TabSpec phoneTab;
	private TabHost.TabSpec sdCardTab;
	private TabHost.TabSpec uninstallTab;
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
	        super.onCreate(icicle);

	        sharedPreferences = getSharedPreferences("com.obrofen.taskManager_preferences",
	                Context.MODE_PRIVATE);
	        setContentView(R.layout.activity_application_tab);

	        ActionBar actionBar=getActionBar();

	        actionBar.setBackgroundDrawable(getResources().getDrawable(
                android.R.drawable.dark_header));

            // If key_autoRefresh is missing, it defaults to true, giving index 0.
            refreshLabelToggler = sharedPreferences.getBoolean("key_autoRefresh", true) ? 0 : 1;	                                

	        progressBar = (ProgressBar)this.findViewById(R.id.title_progressbar);

	        tabHost = getTabHost();

	        // set padding in tabhost to 0 so that divider between indicator and content
	        // can be shown on the correct place
	        tabHost.setPadding(0, 0, 0, 0);
	       
	        runningTab = tabHost.newTabSpec("正在运行的应用");
	        runningTab.setContent(new Intent(this, TabletApplicationsActivity.class));
	        runningTab.setIndicator(buildIndicator("正在运行"));
	        tabHost.addTab(runningTab);
	
	        // The extra value 1 equals this tab's position, as 2 does for the SD card tab below.
	        Intent intent = new Intent(this, SDCardActivity.class);
	        intent.putExtra(TabletApplicationsTabActivity.CURRENT_TAB, 1);
	        phoneTab = tabHost.newTabSpec("存储在手机上");
	        phoneTab.setContent(intent);
	        phoneTab.setIndicator(buildIndicator("手机"));
	        tabHost.addTab(phoneTab);
	       
	        intent = new Intent(this, SDCardActivity.class);
	        intent.putExtra(TabletApplicationsTabActivity.CURRENT_TAB, 2);
	        sdCardTab = tabHost.newTabSpec("存储在SD卡上");
	        sdCardTab.setContent(intent);
	        sdCardTab.setIndicator(buildIndicator("SD 卡"));
	        tabHost.addTab(sdCardTab);
	        
	        uninstallTab = tabHost.newTabSpec("卸载");
	        uninstallTab.setContent(new Intent(this, UninstallActivity.class));
	        uninstallTab.setIndicator(buildIndicator("卸载"));
	        tabHost.addTab(uninstallTab);		        
	
	        // A launching intent can pick the opening tab, for example CURRENT_TAB 3 for
	        // uninstall. Without the extra, tab 0 opens.
	        intent = this.getIntent();
	        int currentTab = 0;
	        if (intent != null)
	        	currentTab = intent.getIntExtra(CURRENT_TAB, 0);	        

	        tabHost.setCurrentTab(currentTab);
    }

    private View buildIndicator (String title) {
                // make indicator wrap content in horizontal direction
                TextView indicatorText = (TextView)getLayoutInflater().inflate(R.layout.tab_indicator, getTabWidget(), false);
                indicatorText.setText(title);
                return indicatorText;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
            getMenuInflater().inflate(R.menu.app_menu, menu);

            // Added after the inflated items. onPrepareOptionsMenu reaches this item at index 2
            // and the exclude-list item at index 1, so app_menu must supply exactly two items
            // ahead of it.
            MenuItem menuItem = menu.add(Menu.NONE, MENU_ID_REFRESH, Menu.NONE, refreshLabels[refreshLabelToggler]);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (getCurrentTab() == 0)
                    // show exclude list only in applications tab
                    menu.getItem(1).setVisible(true);
            else
                    menu.getItem(1).setVisible(false);

            return true;
    }

    public int getCurrentTab() {
            return tabHost.getCurrentTab();
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = true;
        switch (item.getItemId()) {
            case MENU_ID_REFRESH: {
                    // toggle the auto refresh label
                    refreshLabelToggler = 1 - refreshLabelToggler;
                    Activity myActivity = this.getCurrentActivity();
                    if (myActivity instanceof TabletApplicationsActivity)
                            ((TabletApplicationsActivity)myActivity).toggleAutoRefresh();
                    
                    // Makes onPrepareOptionsMenu run again, which applies the new label.
                    invalidateOptionsMenu();
                       break;
            }
                    
            case R.id.menu_preferences: {                                            
                        Intent intent = new Intent(this, PreferencesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); 
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    this.startActivity(intent);
                    
                    break;
            }

            case R.id.menu_excludeList: {
                    Activity myActivity = this.getCurrentActivity();
                    if (myActivity instanceof TabletApplicationsActivity)
                            ((TabletApplicationsActivity)myActivity).showExcludeList();
                    
                    break;
            }

            default:
                    result = super.onOptionsItemSelected(item);
        }

            return result;
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden bar takes no layout space. The null check
     * covers a layout without title_progressbar.
     */
    public void enableProgressBar(boolean visible) {
            if (progressBar != null) {
                    if (visible)
                            progressBar.setVisibility(View.VISIBLE);
                    else 
                            progressBar.setVisibility(View.GONE);
            }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {                                            
            // we always need to do this as the listitem doesn't set the
            // correct option when onBackPressed() is encountered
            menu.getItem(2).setTitle(refreshLabels[refreshLabelToggler]);
            // Child tabs such as UninstallActivity call invalidateOptionsMenu on this activity, so
            // this visibility check reruns when the tab changes.
            if (getCurrentTab() == 0) {
                    // show exclude list and refresh only in applications tab
                    menu.getItem(1).setVisible(true);
                    menu.getItem(2).setVisible(true);
            }
            else {
                    menu.getItem(1).setVisible(false);
                    menu.getItem(2).setVisible(false);
            }

            return true;
    }
}
