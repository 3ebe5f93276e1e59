/*
 * Screen queries for layout choices: a size-bucket test and the shorter display side in pixels.
 */
package com.brivinex.aloa9i3a;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DeviceUtils {

    static boolean isLargeScreen(Context context) {
        // Masks out the size bucket; large and any bigger bucket count as large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // The width in the screen's natural portrait orientation: its shorter side
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
