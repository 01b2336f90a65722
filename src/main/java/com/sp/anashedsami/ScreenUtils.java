/*
 * Answers from the context's current resources: whether the orientation is portrait, and the
 * display width in pixels.
 */
package com.sp.anashedsami;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * Square or undefined orientation counts as not portrait.
     */
    static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
