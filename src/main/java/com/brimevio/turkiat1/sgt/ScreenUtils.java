package com.brimevio.turkiat1.sgt;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for laying out lists.
 */
public class ScreenUtils {

    /** True on a large or extra-large screen. */
    public static boolean isLargeScreen(Context context) {
        // Masks the size bits out of screenLayout. The size constants rise from small to extra
        // large, so comparing with LARGE covers both large sizes.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        // Follows the current orientation, so it changes on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
