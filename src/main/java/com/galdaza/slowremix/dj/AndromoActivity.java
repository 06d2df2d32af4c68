/*
 * Base screen that subclasses complete through abstract hooks. onCreate has the subclass set its
 * layout, makes the toolbar the action bar when the subclass enables one, and shows the up arrow
 * when isParentReachable returns true. Pressing up resolves the parent through ParentNavigator,
 * which tries each class name from getParentClassNamesArray in order. It takes the first name the
 * package manager knows as an activity of this package, starts it with CLEAR_TOP, and finishes
 * this screen.
 */
package com.galdaza.slowremix.dj;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar as the action bar, and up
 * navigation to the first of its parent screens that is in this app.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screen that up navigation goes to.
     */
    static class ParentNavigator {

        /**
         * True when the screen has a parent in this app. The theme name is the style of the
         * screens, which all navigate the same way here.
         */
        boolean isReachable(AndromoActivity activity, String theme) {
            return findParent(activity) != null;
        }

        /**
         * Returns the first listed class that resolves to an activity in this package, or null
         * when none does or the array is empty. Example: with {"A", "B"} and only B declared, A's
         * lookup throws NameNotFoundException and B is returned.
         */
        ComponentName findParent(AndromoActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, className);
                try {
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app: try the next one.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar lookup below, or findViewById finds
        // nothing.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps whatever action bar the theme gives.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Lets the base add its own entries to the screen's menu, which it has none of here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = new ParentNavigator().findParent(this);
            // CLEAR_TOP brings an existing parent instance forward and drops the screens above it,
            // and finish also removes this one.
            startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        // Other items go to the default handling, and so does up when no parent is reachable.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when an ad that was held back may be loaded; the ad stand-in never holds one back.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colours once they are known; -1 means a colour is not known.
     */
    protected void onToolbarSwatchReady(int vibrant, int primaryDark) {
    }

    /**
     * Called from onCreate before the toolbar lookup, so the layout set here must contain
     * R.id.toolbar for the toolbar to be used.
     */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
