/*
 * A Comparator over the size field of IconText rows.
 */
package com.obrofen.taskManager.taskManager2.util;

import com.obrofen.taskManager.IconText;

import java.util.Comparator;

/**
 * Ascending by package size in bytes.
 */
public class IconTextSizeSortComparator implements Comparator<IconText> {
    @Override
    public int compare(IconText first, IconText second) {
        // Long.compare avoids the overflow that subtracting two longs could give.
        return Long.compare(first.size, second.size);
    }
}
