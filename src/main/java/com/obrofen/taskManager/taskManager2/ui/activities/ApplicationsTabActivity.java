/*
 * Hosts four tabs, each running its own activity: running apps, apps stored on the phone, apps on
 * the SD card, and uninstall. The phone and SD card tabs both launch SDCardActivity and are told
 * apart by the CURRENT_TAB value (1 or 2) put on each tab's intent. The CURRENT_TAB extra on the
 * incoming intent picks the tab shown first. Title-bar handlers route to preferences, home and
 * system info, and enableProgressBar shows or hides the title-bar spinner for its callers.
 */
package com.obrofen.taskManager.taskManager2.ui.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.obrofen.taskManager.R;

public class ApplicationsTabActivity extends TabActivity {
    private TabHost tabHost;
    private TabHost.TabSpec runningTab;
    private TabHost.TabSpec phoneTab;
    private TabHost.TabSpec sdCardTab;
    private TabHost.TabSpec uninstallTab;
    private SharedPreferences sharedPreferences;
    /**
     * Serves two purposes: it is the extra key this screen reads for its starting tab, and the key
     * SDCardActivity receives to tell the phone tab from the SD card tab. HomeActivity writes it
     * through this constant.
     */
    public static final String CURRENT_TAB = "currentTab";
    private ProgressBar progressBar;

    /*
     * (non-Javadoc)
     *
     * @see android.app.TabActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        sharedPreferences = getSharedPreferences(
                "com.obrofen.taskManager_preferences",
                android.content.Context.MODE_PRIVATE);
        // Hide the default title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title request above must come before setContentView, because Android rejects
        // window feature requests once content has been added.
        setContentView(R.layout.activity_application_tab);

        // May be null if the inflated layout has no view with this id, which is why
        // enableProgressBar checks for null before using it.
        progressBar = (ProgressBar) findViewById(R.id.title_progressbar);

        tabHost = getTabHost();
        tabHost.setPadding(0, 0, 0, 0);

        // The order of the addTab calls sets the tab indices that CURRENT_TAB selects: 0 running,
        // 1 phone, 2 SD card, 3 uninstall.
        runningTab = tabHost.newTabSpec("正在运行的应用");
        Intent runningIntent = new Intent(this, ApplicationsActivity.class);
        runningTab.setContent(runningIntent);
        runningTab.setIndicator(buildIndicator("正在运行"));
        tabHost.addTab(runningTab);

        Intent phoneIntent = new Intent(this, SDCardActivity.class);
        phoneIntent.putExtra(CURRENT_TAB, 1);
        phoneTab = tabHost.newTabSpec("存储在手机上");
        phoneTab.setContent(phoneIntent);
        phoneTab.setIndicator(buildIndicator("手机"));
        tabHost.addTab(phoneTab);

        Intent sdCardIntent = new Intent(this, SDCardActivity.class);
        sdCardIntent.putExtra(CURRENT_TAB, 2);
        sdCardTab = tabHost.newTabSpec("存储在SD卡上");
        sdCardTab.setContent(sdCardIntent);
        sdCardTab.setIndicator(buildIndicator("SD 卡"));
        tabHost.addTab(sdCardTab);

        uninstallTab = tabHost.newTabSpec("卸载");
        Intent uninstallIntent = new Intent(this, UninstallActivity.class);
        uninstallTab.setContent(uninstallIntent);
        uninstallTab.setIndicator(buildIndicator("卸载"));
        tabHost.addTab(uninstallTab);

        // Reads CURRENT_TAB. A missing extra opens the running-apps tab, and
        // HomeActivity passes 3 to open uninstall.
        Intent i = getIntent();
        int startingTab = 0;
        if (i != null) {
            startingTab = i.getIntExtra(CURRENT_TAB, 0);
        }
        // TabHost ignores an index outside 0–3, so the first tab added stays selected.
        tabHost.setCurrentTab(startingTab);

    }

    /**
     * Method used to get the current tab number
     *
     * @return the index of the current tab
     */
    public int getCurrentTab() {
        // Delegates to TabHost, so the value follows the addTab order in onCreate.
        return tabHost.getCurrentTab();
    }

    /**
     * Inflates against the tab widget with attachToRoot false, so the indicator gets the widget's
     * layout parameters while TabHost attaches the view itself.
     */
    private View buildIndicator(String text) {
        TextView indicator = (TextView) getLayoutInflater().inflate(
                R.layout.tab_indicator, getTabWidget(), false);
        indicator.setText(text);
        return indicator;
    }

    public void onPreferencesClick(View view) {
        Intent i = new Intent(this, PreferencesActivity.class);
        // When the task is reset from the launcher, the preferences screen and anything above it
        // are cleared.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(i);
    }

    public void onHomeClick(View view) {
        Intent i = new Intent(this, HomeActivity.class);
        // CLEAR_TOP reuses an existing HomeActivity. SHOW_HOME true keeps it from forwarding
        // straight back here when key_launchToApps is on, and finish drops this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.putExtra(HomeActivity.SHOW_HOME, true);
        startActivity(i);
        finish();
    }

    public void onChartClick(View view) {
        Intent i = new Intent(this, SystemInfoActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(i);
    }

    /**
     * Enables/Disables the progress bar
     *
     * @param enabled true to enable, false to disable
     */
    public void enableProgressBar(boolean enabled) {
        if (progressBar != null) {
            if (enabled) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
