package com.obrofen.taskManager.taskManager2.ui.activities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.RemoteException;

import com.obrofen.taskManager.IconText;
import com.obrofen.taskManager.R;
import com.obrofen.taskManager.taskManager2.ui.others.TreeNodeViewArrayAdapter;
import com.obrofen.taskManager.taskManager2.ui.widgets.ProgressListActivityWidget;
import com.obrofen.taskManager.util.ProcessCollectorUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists user-installed and updated system applications with their sizes under one "Applications"
 * root node. Rows are built a portion at a time by the ProgressListActivityWidget background task.
 */
public class CurrentItemsToBackupActivity extends ProgressListActivityWidget {
    private List<ApplicationInfo> applications;
    private volatile long currentPackageSize = 0;
    private boolean rootOnly = true;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_items_list);

        // GET_UNINSTALLED_PACKAGES also returns packages whose data was kept after removal.
        // portionEndNum is the full count, so paging covers every entry.
        applications = pManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        portionEndNum = applications.size();
        onRefreshList();
    }

    @Override
    public void onRefreshList() {
        // Restarts paging from index 0 with an empty display list, and the root node first,
        // before the background thread begins filling it.
        listIsComplete = false;
        rootOnly = true;
        portionStartNum = 0;
        displays.clear();
        enableProgressBar(true);
        initResourceThread();
        setListAdapter(new TreeNodeViewArrayAdapter(this, android.R.layout.simple_list_item_1, displays));
    }

    @Override
    public void onRefreshDisplayOnly() {
        setListAdapter(new TreeNodeViewArrayAdapter(this, android.R.layout.simple_list_item_1, displays));
    }

    /**
     * Gets the size of a package, waiting until the package manager reports it.
     *
     * @param packageName the name of the package to get the size of
     * @return size of the package in bytes
     * @throws Exception from getMethod / invoke
     */
    public long getPackageSize(String packageName) throws Exception {
        // Blocks the calling thread until the size callback arrives, polling every 10 ms, so call
        // it only from the background task. The size is code + data + cache; for example 2 MB + 1
        // MB + 0.5 MB gives 3.5 MB.
        PackageManager pm = getPackageManager();

        Method getPackageSizeInfo = pm.getClass().getMethod(
                "getPackageSizeInfo", String.class, IPackageStatsObserver.class);

        // Reset to -1 before the call, so the loop waits for this package's callback instead of
        // returning the previous package's size.
        currentPackageSize = -1;

        getPackageSizeInfo.invoke(pm, packageName, new IPackageStatsObserver.Stub() {
            @Override
            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                    throws RemoteException {
                // A failed query reports no stats; its size counts as 0.
                currentPackageSize = succeeded ? pStats.codeSize + pStats.dataSize + pStats.cacheSize : 0;
            }
        });

        while (currentPackageSize == -1) {
            Thread.sleep(10);
        }

        return currentPackageSize;
    }

    /**
     * @see com.obrofen.taskManager.taskManager2.ui.widgets.ProgressListActivityWidget
     */
    @Override
    public ArrayList<IconText> onGetListBackgroundTask(Context context) throws Exception {
        ArrayList<IconText> newDisplayList = new ArrayList<IconText>();

        // The root node is added only with the first portion. The flag is then cleared so later
        // portions do not repeat it.
        if (rootOnly) {
            // top level tree node.  For applications
            IconText topRootApplicationIconText = new IconText();
            topRootApplicationIconText.mIcon = resources.getDrawable(R.drawable.ic_home_applications);
            topRootApplicationIconText.mText = "Applications";
            topRootApplicationIconText.type = 6;
            topRootApplicationIconText.isOpened = false;
            topRootApplicationIconText.packageName = "rootTreeNode";

            newDisplayList.add(topRootApplicationIconText);
            rootOnly = false;
        }

        // Each pass covers at most PORTION_SIZE entries. With portionStartNum 20 and PORTION_SIZE
        // 10 it reads indices 20 to 29, stopping early at the end of the list.
        for (int i = portionStartNum; i < applications.size() && i < portionStartNum + PORTION_SIZE; i++) {
            ApplicationInfo appInfo = applications.get(i);

            if (appInfo != null) {
                String packageName = appInfo.packageName;

                boolean include = false;

                // Updated system apps are included even though they also carry FLAG_SYSTEM.
                // Unmodified system apps are skipped.
                if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) { // does this application have the upgraded system app flag?
                    include = true;
                } else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) { // is this application not a system application?
                    include = true;
                }

                if (include) {
                    // add it to our list
                    String appName = ProcessCollectorUtil.shortenApplicationName(
                            pManager.getApplicationLabel(appInfo).toString(), null);

                    IconText iconText = new IconText(appName,
                            pManager.getApplicationIcon(appInfo), 0, null, appInfo.packageName,
                            6);
                    iconText.size = getPackageSize(packageName);
                    newDisplayList.add(iconText);
                }
            }
        }
        return newDisplayList;
    }
}
