/*
 * Reads orientation and pixel width from the context's current configuration on every call, so
 * results follow configuration changes.
 */
package com.jaldanix.storynonet;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** The width of the screen in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
