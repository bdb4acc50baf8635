/*
 * Stand-in for the Support Library's obfuscated MenuItem helper (android.support.v4.view.g), which
 * no registry serves: it expands and collapses a menu item's action view.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Expands the item's action view (the refresh spinner). */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
