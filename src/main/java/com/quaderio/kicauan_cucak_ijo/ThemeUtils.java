package com.quaderio.kicauan_cucak_ijo;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour the context's theme gives the attribute, 0 when it gives none.
     */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * The style resource the context's theme gives the attribute, 0 when it gives none.
     */
    static int getThemeStyle(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemeWrapper(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    static int getPrimaryColor(Context context) {
        return getThemeColor(context, R.attr.colorPrimary);
    }

    /**
     * The theme's accent colour, or defaultColor when it has none.
     */
    static int getAccentColor(Context context, int defaultColor) {
        int color = getThemeColor(context, R.attr.colorAccent);
        return color != 0 ? color : defaultColor;
    }
}
