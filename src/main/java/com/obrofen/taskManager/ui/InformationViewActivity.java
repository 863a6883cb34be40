/*
 * Builds a single padded TextView in code, holding the app name and the manifest versionName.
 */
package com.obrofen.taskManager.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.obrofen.taskManager.R;

/**
 * Shows the app's name and its version from the manifest.
 */
public class InformationViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty if the package lookup fails, so the text then ends with the version label
        // and a space.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        TextView textView = new TextView(this);
        // The padding is in raw pixels, not scaled for density.
        textView.setPadding(20, 20, 20, 20);
        textView.setText(getResources().getString(R.string.app_name) + "\n"
                + getResources().getString(R.string.version) + " " + version);
        setContentView(textView);
    }
}
