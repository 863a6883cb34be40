/*
 * A Comparator over the size field of ListRowItem rows.
 */
package com.obrofen.commonAndroidLibrary;

import java.util.Comparator;

/**
 * Ascending by size.
 */
public class ListRowItemSizeSortComparator implements Comparator<ListRowItem> {
    @Override
    public int compare(ListRowItem first, ListRowItem second) {
        // Long.compare gives the sign without subtracting, so large sizes cannot overflow.
        return Long.compare(first.size, second.size);
    }
}
