package com.renvafen.maqaril1;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.ComponentName;

/**
 * Titles of the app's activities, by their index in R.array.activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The manifest label of activity index, or the app's label for an index not in the list. */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if ((index >= 0) && (index < classNames.length)) {
            try {
                ActivityInfo info = pm.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classNames[index]), 0);
                return info.loadLabel(pm).toString();
            }
            catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
