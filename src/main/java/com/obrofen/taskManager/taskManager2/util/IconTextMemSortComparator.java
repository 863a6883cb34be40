package com.obrofen.taskManager.taskManager2.util;

import com.obrofen.taskManager.IconText;

import java.util.Comparator;

/**
 * Ascending by memory. mem is text such as "12345K"; an empty or missing value sorts lowest.
 */
public class IconTextMemSortComparator implements Comparator<IconText> {
    @Override
    public int compare(IconText first, IconText second) {
        return Long.compare(toNumber(first.mem), toNumber(second.mem));
    }

    /**
     * The leading digits of a figure such as "12345K" or "7%"; -1 when there are none, so that
     * unknown values sort below every known one.
     */
    static long toNumber(String value) {
        if (value == null) {
            return -1;
        }
        int end = 0;
        while (end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        return end == 0 ? -1 : Long.parseLong(value.substring(0, end));
    }
}
