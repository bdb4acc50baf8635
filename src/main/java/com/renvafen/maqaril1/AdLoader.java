package com.renvafen.maqaril1;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this app has none of: the ad layout stays empty and hidden.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing to reload without an ad network. */
    public static void reload() {
    }
}
