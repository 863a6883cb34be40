package com.obrofen.taskManager.taskManager2.util;

import android.content.Context;

/**
 * Converts density-independent sizes to pixels of this screen.
 */
public class PixelConverter {
    public static int convertDipsToPixels(Context context, int dips) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dips * density + 0.5f);
    }
}
