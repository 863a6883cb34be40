package com.obrofen.taskManager.taskManager2.ui.widgets;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.obrofen.taskManager.IconText;
import com.obrofen.taskManager.R;

import java.util.ArrayList;

/**
 * A list of IconTexts filled a portion at a time in the background while the tab's progress bar
 * shows. Subclasses set portionEndNum and build the rows from portionStartNum on in
 * onGetListBackgroundTask.
 */
public abstract class ProgressListActivityWidget extends ListActivity {
    protected ArrayList<IconText> displays = new ArrayList<IconText>();
    protected PackageManager pManager;
    protected Resources resources;
    protected int portionStartNum = 0;
    protected int portionEndNum = 0;
    protected static final int PORTION_SIZE = 10;
    /** Set once every portion has been added to displays. */
    protected boolean listIsComplete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pManager = getPackageManager();
        resources = getResources();
    }

    /**
     * Builds the portions from portionStartNum to portionEndNum in the background, adding each to
     * displays and showing it on the UI thread.
     */
    protected void initResourceThread() {
        new AsyncTask<Void, ArrayList<IconText>, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    for (; portionStartNum < portionEndNum; portionStartNum += PORTION_SIZE) {
                        publishProgress(onGetListBackgroundTask(ProgressListActivityWidget.this));
                    }
                } catch (Exception e) {
                    Log.e("ProgressListActivity", "Error loading the list", e);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(ArrayList<IconText>... portions) {
                displays.addAll(portions[0]);
                onRefreshDisplayOnly();
            }

            @Override
            protected void onPostExecute(Void result) {
                listIsComplete = true;
                enableProgressBar(false);
            }
        }.execute();
    }

    /**
     * Shows or hides the progress bar in the title of the tab activity that holds this screen.
     */
    public void enableProgressBar(boolean enabled) {
        Activity parent = getParent();
        View progressBar = parent == null ? null : parent.findViewById(R.id.title_progressbar);
        if (progressBar != null) {
            progressBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /** Loads the list again from the first portion. */
    public abstract void onRefreshList();

    /** Shows displays as they are now. */
    public abstract void onRefreshDisplayOnly();

    /** Builds the rows of the portion that starts at portionStartNum; runs in the background. */
    public abstract ArrayList<IconText> onGetListBackgroundTask(Context context) throws Exception;
}
