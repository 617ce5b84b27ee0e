/*
 * Static helpers that give the app's primary theme colour and its name from string resources; the
 * private constructor blocks instantiation.
 */
package com.quaderio.kicauan_cucak_ijo;

import android.content.Context;

final class AppUtils {

    private AppUtils() {
    }

    /**
     * The primary colour of the app's theme.
     */
    static int getAppColor(Context context) {
        return ThemeUtils.getPrimaryColor(context);
    }

    static String getAppName(Context context, int appColor) {
        return context.getString(R.string.app_name);
    }
}
