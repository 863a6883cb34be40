/*
 * Hosts SystemInformationFragment as the whole content view of a support-library FragmentActivity.
 */
package com.obrofen.taskManager.taskManager2.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obrofen.taskManager.taskManager2.ui.fragments.SystemInformationFragment;

/**
 * Shows SystemInformationFragment: battery, storage, RAM and CPU usage.
 */
public class SystemInfoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SystemInformationFragment()).commit();
        }
    }
}
