/*
 * A Comparator ordering ListRowItem rows by their size field.
 */
package com.obrofen.commonAndroidLibrary;

import java.util.Comparator;

/**
 * Descending by size.
 */
public class ListRowItemDescendingSizeSortComparator implements Comparator<ListRowItem> {
    @Override
    public int compare(ListRowItem first, ListRowItem second) {
        // Swapped arguments, so 2048 bytes sorts before 512.
        return Long.compare(second.size, first.size);
    }
}
