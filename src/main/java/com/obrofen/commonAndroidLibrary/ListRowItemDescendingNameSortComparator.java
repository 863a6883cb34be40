package com.obrofen.commonAndroidLibrary;

import java.util.Comparator;

/**
 * Descending by name, case ignored: the reverse of ListRowItem's natural order.
 */
public class ListRowItemDescendingNameSortComparator implements Comparator<ListRowItem> {
    @Override
    public int compare(ListRowItem first, ListRowItem second) {
        return second.compareTo(first);
    }
}
