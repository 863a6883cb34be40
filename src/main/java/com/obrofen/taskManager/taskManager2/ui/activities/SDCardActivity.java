/*
 * Lists installed user applications filtered by storage location, using the portion-by-portion
 * background loading of ProgressListActivityWidget. onCreate sets hasInitiateTask, so the base
 * task first calls onSetTaskInitList, which fetches every installed application and sets
 * portionEndNum; onGetListBackgroundTask then filters each window of PORTION_SIZE entries.
 * Progress display goes to whichever tab activity hosts this screen, and a row tap flags a reload
 * for the next onResume.
 */
package com.obrofen.taskManager.taskManager2.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.obrofen.commonAndroidLibrary.ListRowItem;
import com.obrofen.commonAndroidLibrary.ListRowItemUtil;
import com.obrofen.commonAndroidLibrary.ProgressListActivityWidget;
import com.obrofen.commonAndroidLibrary.util.ActivityUtil;
import com.obrofen.taskManager.taskManager2.ui.activities.tablet.TabletApplicationsTabActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone (CURRENT_TAB 1) and SD card (CURRENT_TAB 2) tabs: the user applications stored in the
 * phone's memory or on the SD card. A tap opens the application's details screen, where it can
 * be moved.
 */
public class SDCardActivity extends ProgressListActivityWidget {
    private List<ApplicationInfo> applications;
    private boolean onSDCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only 2 selects the SD card; any other value, including the default 1 when the extra is
        // missing, lists phone memory.
        onSDCard = getIntent().getIntExtra(ApplicationsTabActivity.CURRENT_TAB, 1) == 2;
        // Must be set before onRefreshList, so the background task loads the applications before
        // building portions.
        hasInitiateTask = true;
        onRefreshList();
    }

    @Override
    public void onSetTaskInitList() {
        applications = pManager.getInstalledApplications(0);
        portionEndNum = applications.size();
    }

    @Override
    public ArrayList<ListRowItem> onGetListBackgroundTask(Context context) throws Exception {
        ArrayList<ListRowItem> rowItems = new ArrayList<ListRowItem>();
        // The window is portionStartNum up to ten more, clipped to the list: with 23 applications
        // the third portion covers 20 to 22. After filtering, a portion may hold fewer rows, even
        // none.
        for (int i = portionStartNum; i < applications.size() && i < portionStartNum + PORTION_SIZE; i++) {
            ApplicationInfo appInfo = applications.get(i);
            boolean userApplication = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
            boolean storedOnSDCard = (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
            // Keeps non-system applications whose external-storage flag matches the chosen tab.
            if (userApplication && storedOnSDCard == onSDCard) {
                ListRowItem rowItem = new ListRowItem();
                rowItem.packageName = appInfo.packageName;
                rowItem.mainIcon = ListRowItemUtil.getApplicationIcon(pManager, appInfo);
                rowItem.mainText = ListRowItemUtil.getApplicationName(pManager, appInfo);
                rowItems.add(rowItem);
            }
        }
        return rowItems;
    }

    @Override
    public void enableProgressBar(boolean enabled) {
        // When getParent is null or of another type, the call does nothing.
        Activity parent = getParent();
        if (parent instanceof ApplicationsTabActivity) {
            ((ApplicationsTabActivity) parent).enableProgressBar(enabled);
        } else if (parent instanceof TabletApplicationsTabActivity) {
            ((TabletApplicationsTabActivity) parent).enableProgressBar(enabled);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The details screen may move the application, so the list is loaded again on return.
        needsResume = true;
        ActivityUtil.startApplicationDetailsActivity(this, getPackageName(position));
    }
}
