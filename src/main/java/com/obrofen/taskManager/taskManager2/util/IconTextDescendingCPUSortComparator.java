/*
 * Orders IconText rows by their parsed CPU figure, highest first.
 */
package com.obrofen.taskManager.taskManager2.util;

import com.obrofen.taskManager.IconText;

import java.util.Comparator;

/**
 * Descending by CPU usage; unknown values last.
 */
public class IconTextDescendingCPUSortComparator implements Comparator<IconText> {
    @Override
    public int compare(IconText first, IconText second) {
        // Swapped arguments to the ascending comparator put unknown values, parsed as -1, last.
        return new IconTextCPUSortComparator().compare(second, first);
    }
}
