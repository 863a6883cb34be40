package com.obrofen.commonAndroidLibrary.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;

public class ActivityUtil {

    /**
     * Opens the system details screen of a package, where it can be stopped, moved or removed.
     */
    public static void startApplicationDetailsActivity(Activity activity, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        activity.startActivity(intent);
    }

    /**
     * A tablet is a screen of size xlarge, the same test as the layout-xlarge resources.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
