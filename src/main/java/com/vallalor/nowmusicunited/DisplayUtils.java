/*
 * Both methods read the context's current Configuration: smallestScreenWidthDp stays the same on
 * rotation, while screenWidthDp follows the current orientation.
 */
package com.vallalor.nowmusicunited;

import android.content.Context;

/**
 * DisplayUtils
 *
 *   Screen facts read from the context's configuration.
 */
public class DisplayUtils {

    // A tablet's smallest width is at least 600dp
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
