package com.renvafen.maqaril1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content view through setContentView(), and the
 * action bar serves as the toolbar. Subclasses describe themselves through the hooks below.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(getApplicationContext());
        setContentView();
    }

    /**
     * The toolbar takes its colours from the theme: no image swatch is generated in this app, so
     * the toolbar is reported ready without one (-1), and the ads may load after it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(-1, -1);
        }
        onDelayedAdLoad();
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Colours of the toolbar, -1 where no swatch gives one. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called once the screen is set up and ads may load. */
    public void onDelayedAdLoad() {
    }

    /** The menu items all screens share: this app has none beyond the platform's. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean commonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Platform hook for the object kept across a configuration change. */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Feature switches, read from boolean resources named "feature_" plus the feature's name;
     * a feature without one is off.
     */
    public static class Helper {
        public boolean isEnabled(Context context, String feature) {
            int id = context.getResources().getIdentifier("feature_" + feature, "bool", context.getPackageName());
            return (id != 0) && context.getResources().getBoolean(id);
        }
    }
}
