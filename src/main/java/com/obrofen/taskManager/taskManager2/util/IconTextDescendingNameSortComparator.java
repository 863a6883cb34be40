package com.obrofen.taskManager.taskManager2.util;

import com.obrofen.taskManager.IconText;

import java.util.Comparator;

/**
 * Descending by label, case ignored: the reverse of IconText's natural order.
 */
public class IconTextDescendingNameSortComparator implements Comparator<IconText> {
    @Override
    public int compare(IconText first, IconText second) {
        return second.compareTo(first);
    }
}
