package com.obrofen.commonAndroidLibrary.util;

import android.os.Build;

public class Constants {
    /** The API level of the platform the app runs on. */
    public static final int SDK_VERSION = Build.VERSION.SDK_INT;
}
