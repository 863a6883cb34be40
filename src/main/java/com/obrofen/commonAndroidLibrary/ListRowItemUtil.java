/*
 * Static wrappers that read an application's icon and display label from a PackageManager, used to
 * fill list rows.
 */
package com.obrofen.commonAndroidLibrary;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class ListRowItemUtil {
    public static Drawable getApplicationIcon(PackageManager pManager, ApplicationInfo appInfo) {
        return pManager.getApplicationIcon(appInfo);
    }

    public static String getApplicationName(PackageManager pManager, ApplicationInfo appInfo) {
        // getApplicationLabel returns a CharSequence; toString gives the plain String that a row's
        // text holds.
        return pManager.getApplicationLabel(appInfo).toString();
    }
}
