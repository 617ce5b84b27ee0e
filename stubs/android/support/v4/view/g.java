package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for an obfuscated support-library menu-item helper that no served library holds,
 * written from its callers in Audio618774; it hands on to MenuItemCompat. The item's action
 * view (a progress indicator in the menu) shows while it is expanded.
 */
public final class g {

    private g() {
    }

    /** Hides the item's action view. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** Shows the item's action view. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
