package com.obrofen.taskManager;

import android.graphics.drawable.Drawable;

/**
 * One row of the application lists: a label with its icon and the figures collected for it.
 * The natural order is ascending by label, case ignored.
 */
public class IconText implements Comparable<IconText> {
    public String mText = "";
    public Drawable mIcon;
    public int pid;
    public String packageName;
    public boolean isChecked = false;
    public boolean isExcluded = false;
    public boolean isOpened = false;
    public int type;
    /** Size of the package in bytes. */
    public long size;
    /** CPU usage such as "7%", or "" when unknown. */
    public String cpu = "";
    /** Resident memory such as "12345K", or "" when unknown. */
    public String mem = "";

    public IconText() {
    }

    public IconText(String text, Drawable icon, int pid, String mem, String packageName, int type) {
        this.mText = text;
        this.mIcon = icon;
        this.pid = pid;
        this.mem = mem;
        this.packageName = packageName;
        this.type = type;
    }

    @Override
    public int compareTo(IconText another) {
        return String.valueOf(mText).compareToIgnoreCase(String.valueOf(another.mText));
    }
}
