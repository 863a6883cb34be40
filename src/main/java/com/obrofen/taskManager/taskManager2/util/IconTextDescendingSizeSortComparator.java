/*
 * Orders IconText rows by the size field, largest first.
 */
package com.obrofen.taskManager.taskManager2.util;

import com.obrofen.taskManager.IconText;

import java.util.Comparator;

/**
 * Descending by package size in bytes.
 */
public class IconTextDescendingSizeSortComparator implements Comparator<IconText> {
    @Override
    public int compare(IconText first, IconText second) {
        // Swapped arguments; Long.compare cannot overflow the way subtraction can.
        return Long.compare(second.size, first.size);
    }
}
