/*
 * Stateless static helpers that read the Context's current resource configuration and display
 * metrics.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    // A large or extra large screen counts as a tablet
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants run small, normal, large, xlarge, so >= LARGE covers the last two; an
        // undefined size is 0 and never counts.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // The width of the screen in pixels
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
