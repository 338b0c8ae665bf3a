/*
 * Abstract activity base. onCreate has the subclass set its layout, and onPostCreate applies the
 * toolbar colour and the Up button from the subclass's answers. The Up item finishes the activity,
 * and onStart and onStop bracket the analytics calls. Subclasses supply parent class names and
 * toolbar and analytics details through the abstract methods.
 */
package com.mivorio.dev698257.app747228;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass gives its layout and its analytics names. The
 * analytics session runs from start to stop, and each start is logged as a page view.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /** Tells whether one of the parent screens this screen names exists in the app. */
    static class ParentChecker {
        boolean isReachable(MivorioActivity activity, String style) {
            // Tries each name with Class.forName and stops at the first that loads; an empty
            // array, or no name that loads, gives false.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int titleColor, int accentColor);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The abstract no-argument setContentView, not the framework one, so each subclass picks
        // its own layout here.
        setContentView();
    }

    /** The screen is built: it takes the toolbar's colour, and Up shows when a parent exists. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The title colour is the theme's colorPrimary, and -1 is passed as the accent colour.
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, android.R.attr.colorPrimary), -1);
        }
        // getActionBar returns null when the theme has no action bar, so Up is only configured
        // when one exists.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Up closes the screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The screen has filled the menu; true shows it. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // This base version adds nothing and always returns true; it has three parameters and is
        // not the framework's one-argument onCreateOptionsMenu.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.flurry.android.a.a(this, new AppLaunchListener());
        // The page view is logged under the subclass's analytics type on every start, including a
        // return from another screen.
        Analytics.trackPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession();
    }
}
