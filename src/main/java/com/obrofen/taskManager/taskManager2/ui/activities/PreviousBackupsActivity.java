/*
 * Builds a plain text list of file names from the app-specific external "backups" folder, showing
 * a single no-items message when there are none.
 */
package com.obrofen.taskManager.taskManager2.ui.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.obrofen.taskManager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the previous backups: the files in the app's backup folder.
 */
public class PreviousBackupsActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File folder = getExternalFilesDir("backups");
        // getExternalFilesDir returns null when external storage is unavailable, and list()
        // returns null on failure; both end in the empty case.
        String[] names = folder == null ? null : folder.list();
        ArrayList<String> items = new ArrayList<String>();
        if (names != null) {
            items.addAll(Arrays.asList(names));
        }
        if (items.isEmpty()) {
            items.add(getResources().getString(R.string.no_items));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }
}
