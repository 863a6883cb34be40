/*
 * Orders IconText rows by their parsed memory figure, highest first.
 */
package com.obrofen.taskManager.taskManager2.util;

import com.obrofen.taskManager.IconText;

import java.util.Comparator;

/**
 * Descending by memory; unknown values last.
 */
public class IconTextDescendingMemSortComparator implements Comparator<IconText> {
    @Override
    public int compare(IconText first, IconText second) {
        // Swapped arguments: "20000K" sorts before "12345K", and unknowns parsed as -1 go last.
        return new IconTextMemSortComparator().compare(second, first);
    }
}
