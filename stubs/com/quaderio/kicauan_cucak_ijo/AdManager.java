package com.quaderio.kicauan_cucak_ijo;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service the app was built with (not rebuilt here): attaching and
 * refreshing let the screens run, and no ad is ever shown.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * Would place an ad in the layout; the layout is left empty.
     */
    static void attach(Activity activity, ViewGroup adLayout) {
    }

    /**
     * Would load fresh ads; there are none.
     */
    static void refresh() {
    }
}
