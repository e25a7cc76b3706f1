/*
 * Reads the current configuration and display metrics: isLargeScreen is true for the large and
 * extra-large size classes, and getScreenWidth returns the current width.
 */
package com.dorvarel.sholawat_anak_terbaru.offline;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return The screen's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
