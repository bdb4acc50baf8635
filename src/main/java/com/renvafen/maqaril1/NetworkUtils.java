package com.renvafen.maqaril1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for code without a Context of its own. init must run before any use; the
 * application context it keeps also gives AudioCacheMap its directory.
 */
public final class NetworkUtils {

    static Context context;

    static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
