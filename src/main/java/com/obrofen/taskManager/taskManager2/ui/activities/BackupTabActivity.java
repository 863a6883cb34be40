/*
 * Two-tab screen listing current items that can be backed up and previous backups, each tab
 * running its own activity. It reuses the tab layout and indicator layout of the applications
 * screen. It picks its first tab from the CURRENT_TAB extra and offers the same preferences, home
 * and chart handlers.
 */
package com.obrofen.taskManager.taskManager2.ui.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.obrofen.taskManager.R;

public class BackupTabActivity extends TabActivity {
    private TabHost tabHost;
    private TabHost.TabSpec currentItemsTab;
    private TabHost.TabSpec backupsTab;
    public final static String CURRENT_TAB = "currentTab";

    /*
     * (non-Javadoc)
     *
     * @see android.app.TabActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle icicle) {
        // Hide the default title bar
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The no-title feature is requested before super.onCreate and setContentView, because
        // features cannot be requested once content exists.
        super.onCreate(icicle);

        setContentView(R.layout.activity_application_tab);

        tabHost = getTabHost();

        tabHost.setPadding(0, 0, 0, 0);

        // Clears the window's title text.
        setTitle(null);

        // Adding Current first and Backups second makes them indices 0 and 1, the values
        // CURRENT_TAB can select.
        currentItemsTab = tabHost.newTabSpec("Current");
        Intent currentItemsIntent = new Intent(this, CurrentItemsToBackupActivity.class);
        currentItemsTab.setContent(currentItemsIntent);
        currentItemsTab.setIndicator(buildIndicator("Current"));
        tabHost.addTab(currentItemsTab);

        backupsTab = tabHost.newTabSpec("Backups");
        Intent backupsIntent = new Intent(this, PreviousBackupsActivity.class);
        backupsTab.setContent(backupsIntent);
        backupsTab.setIndicator(buildIndicator("Backups"));
        tabHost.addTab(backupsTab);

        // The starting tab comes from the CURRENT_TAB extra and defaults to the first tab when
        // absent.
        Intent i = getIntent();
        int startingTab = 0;
        if (i != null) {
            startingTab = i.getIntExtra(CURRENT_TAB, 0);
        }
        // An out-of-range index is ignored by TabHost, leaving the Current tab selected.
        tabHost.setCurrentTab(startingTab);

    }

    private View buildIndicator(String text) {
        TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.tab_indicator, getTabWidget(), false);
        indicator.setText(text);
        return indicator;
    }

    public void onPreferencesClick(View view) {
        Intent i = new Intent(this, PreferencesActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(i);
    }

    /**
     * Unlike the applications screen, only CLEAR_TOP is set here. SHOW_HOME stops HomeActivity
     * from forwarding to the applications tabs.
     */
    public void onHomeClick(View view) {
        Intent i = new Intent(this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(HomeActivity.SHOW_HOME, true);
        startActivity(i);
        finish();
    }

    public void onChartClick(View view) {
        Intent i = new Intent(this, SystemInfoActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(i);
    }
}
