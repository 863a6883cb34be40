package com.obrofen.taskManager.taskManager2.util;

import com.obrofen.taskManager.IconText;

import java.util.Comparator;

/**
 * Ascending by CPU usage. cpu is text such as "7%"; an empty or missing value sorts lowest.
 */
public class IconTextCPUSortComparator implements Comparator<IconText> {
    @Override
    public int compare(IconText first, IconText second) {
        return Long.compare(IconTextMemSortComparator.toNumber(first.cpu),
                IconTextMemSortComparator.toNumber(second.cpu));
    }
}
