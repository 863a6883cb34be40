package com.obrofen.taskManager.taskManager2.ui.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obrofen.taskManager.R;

/**
 * The preferences screen. It writes the default shared preferences of this package,
 * "com.obrofen.taskManager_preferences", which the other screens read.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
