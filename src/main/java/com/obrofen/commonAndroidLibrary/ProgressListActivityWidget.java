package com.obrofen.commonAndroidLibrary;

import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrofen.taskManager.R;

import java.util.ArrayList;

/**
 * A list of ListRowItems filled a portion at a time in the background while a progress bar
 * shows. Subclasses load what they list in onSetTaskInitList (when hasInitiateTask is set), set
 * portionEndNum to its count, and build the rows from portionStartNum on in
 * onGetListBackgroundTask.
 */
public abstract class ProgressListActivityWidget extends ListActivity {
    protected ArrayList<ListRowItem> displays = new ArrayList<ListRowItem>();
    protected PackageManager pManager;
    protected int portionStartNum = 0;
    protected int portionEndNum = 0;
    protected static final int PORTION_SIZE = 10;
    protected boolean hasInitiateTask = false;
    /** When set, the list is loaded again on the next onResume. */
    protected boolean needsResume = false;

    private ArrayAdapter<ListRowItem> listAdapter;
    private AsyncTask<Void, ArrayList<ListRowItem>, Void> task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pManager = getPackageManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsResume) {
            needsResume = false;
            onRefreshList();
        }
    }

    /**
     * Loads the list again from the start, in the background.
     */
    public void onRefreshList() {
        if (task != null) {
            task.cancel(false);
        }
        displays.clear();
        onRefreshDisplayOnly();
        enableProgressBar(true);
        task = new AsyncTask<Void, ArrayList<ListRowItem>, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (hasInitiateTask) {
                        onSetTaskInitList();
                    }
                    for (portionStartNum = 0; portionStartNum < portionEndNum && !isCancelled();
                            portionStartNum += PORTION_SIZE) {
                        publishProgress(onGetListBackgroundTask(ProgressListActivityWidget.this));
                    }
                } catch (Exception e) {
                    Log.e("ProgressListActivity", "Error loading the list", e);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(ArrayList<ListRowItem>... portions) {
                if (!isCancelled()) {
                    displays.addAll(portions[0]);
                    onRefreshDisplayOnly();
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                enableProgressBar(false);
            }
        };
        task.execute();
    }

    /**
     * Shows displays as they are now, without loading anything.
     */
    public void onRefreshDisplayOnly() {
        if (listAdapter == null) {
            listAdapter = new ListRowItemArrayAdapter(this, displays);
            setListAdapter(listAdapter);
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Shows or hides the progress bar of the screen; this screen has none of its own.
     */
    public void enableProgressBar(boolean enabled) {
    }

    public void onButtonRefreshClick(View v) {
        onRefreshList();
    }

    /**
     * Loads what the list is built from and sets portionEndNum; runs in the background.
     */
    public void onSetTaskInitList() {
    }

    /**
     * Builds the rows of the portion that starts at portionStartNum; runs in the background.
     */
    public abstract ArrayList<ListRowItem> onGetListBackgroundTask(Context context) throws Exception;

    public String getPackageName(int position) {
        return displays.get(position).packageName;
    }

    /**
     * A row: check image, icon, name and size. Tapping the check image checks the row.
     */
    private static class ListRowItemArrayAdapter extends ArrayAdapter<ListRowItem> {
        ListRowItemArrayAdapter(Context context, ArrayList<ListRowItem> items) {
            super(context, android.R.layout.simple_list_item_1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.list_row_item, parent, false);
            }
            final ListRowItem rowItem = getItem(position);
            ((ImageView) row.findViewById(R.id.rowIcon)).setImageDrawable(rowItem.mainIcon);
            ((TextView) row.findViewById(R.id.rowName)).setText(rowItem.mainText);
            ((TextView) row.findViewById(R.id.rowSize)).setText(rowItem.size > 0
                    ? Formatter.formatFileSize(getContext(), rowItem.size) : "");
            final ImageView check = (ImageView) row.findViewById(R.id.rowCheck);
            check.setImageResource(rowItem.isChecked ? R.drawable.checked2 : R.drawable.uncheck2);
            check.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rowItem.isChecked = !rowItem.isChecked;
                    check.setImageResource(rowItem.isChecked ? R.drawable.checked2 : R.drawable.uncheck2);
                }
            });
            return row;
        }
    }
}
