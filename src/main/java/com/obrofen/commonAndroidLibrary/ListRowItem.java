package com.obrofen.commonAndroidLibrary;

import android.graphics.drawable.Drawable;

/**
 * One row of the installed-application lists. The natural order is ascending by name, case
 * ignored.
 */
public class ListRowItem implements Comparable<ListRowItem> {
    public String packageName;
    public String mainText = "";
    public Drawable mainIcon;
    /** Size of the package in bytes. */
    public long size;
    public boolean isChecked = false;

    @Override
    public int compareTo(ListRowItem another) {
        return String.valueOf(mainText).compareToIgnoreCase(String.valueOf(another.mainText));
    }
}
