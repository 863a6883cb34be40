/*
 * Sets up a TabActivity with a single tab whose content is ApplicationListView, and offers a
 * static bridge to HomeActivity's notification removal.
 */
package com.obrofen.taskManager.ui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.obrofen.taskManager.R;
import com.obrofen.taskManager.taskManager2.ui.activities.HomeActivity;
import com.obrofen.taskManager.ui.application.ApplicationListView;

/**
 * The pre-Froyo interface: one tab holding the running applications.
 */
public class MainTabHostActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabHost tabHost = getTabHost();
        TabHost.TabSpec tab = tabHost.newTabSpec("applications");
        tab.setIndicator(getResources().getString(R.string.applications));
        // An Intent as content runs the list as its own activity embedded in the tab.
        tab.setContent(new Intent(this, ApplicationListView.class));
        tabHost.addTab(tab);
        tabHost.setCurrentTab(0);
    }

    /**
     * Removes the notification that HomeActivity.enableNotificationIcon posts.
     */
    public static void disableNotificationIcon(Context context) {
        // Delegates entirely, so callers of either method get the same behaviour.
        HomeActivity.disableNotificationIcon(context);
    }
}
