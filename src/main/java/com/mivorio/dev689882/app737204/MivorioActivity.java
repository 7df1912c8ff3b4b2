/*
 * Gives every screen the same onCreate order: first the subclass's setContentView hook, then the
 * optional toolbar as support action bar, then the Up arrow when the screen is a detail screen or
 * can reach its parent. onPostCreate colours the toolbar and status bar from the theme, and
 * onStart hands the screen's analytics type and title on. onOptionsItemSelected handles
 * Preferences and Up for all subclasses. NavigationHelper gives a screen a cached answer for
 * isParentReachable, taken from getParentClassNamesArray.
 */
package com.mivorio.dev689882.app737204;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: the layout hook, the toolbar, Up to the home screen, the options
 * menu's Preferences item, and the screen view reported to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Null when the toolbar is disabled or the layout has no R.id.toolbar, which is why
     * onPostCreate checks it before colouring.
     */
    protected Toolbar toolbar;

    /** Sets the screen's layout; onCreate calls it before it looks up the toolbar. */
    protected abstract void setContentView();

    /** A detail screen's Up goes back to the screen it came from. */
    protected abstract boolean isDetailActivity();

    /** Whether Up leads to the home screen. */
    protected abstract boolean isParentReachable();

    /** The class names that the home screen lists (R.array.activity_000_classes). */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the layout's R.id.toolbar becomes the action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** True when the screen colours the status bar itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar's colour is known: primary is its background colour, and secondary
     * -1 asks the screen to take its other colour from R.attr.toolbar_theme.
     */
    protected void onToolbarSwatchReady(int primary, int secondary) {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, because the toolbar lives in the layout this hook sets.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // A home screen, with both hooks false, gets no Up arrow.
            ab.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /** After the screen's own onCreate, so the views it colours exist. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            // The theme's colorPrimary is passed as primary, and -1 as secondary tells the screen
            // to resolve its other colour itself.
            onToolbarSwatchReady(themeColor(R.attr.colorPrimary), -1);
        }
        // Skipped before Lollipop, where Window.setStatusBarColor does not exist, and skipped when
        // the screen colours the status bar itself.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(themeColor(R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to a screen reports it again.
        com.flurry.android.a.logEvent(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
    }

    /**
     * Adds the items every screen has (Preferences) after the screen's own; preferencesAsAction
     * puts Preferences on the toolbar instead of the overflow.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean preferencesAsAction) {
        inflater.inflate(R.menu.mivorio_options_menu, menu);
        // Looks up the item the menu just inflated, so the menu resource must define
        // R.id.preferences.
        menu.findItem(R.id.preferences).setShowAsAction(preferencesAsAction
                ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // A screen that is not a detail screen relaunches the app's launch intent with
            // CLEAR_TOP, which drops the screens above home when home is already in the task. A
            // detail screen only finishes and returns to its caller.
            if (!isDetailActivity()) {
                Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
                startActivity(home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private int themeColor(int attr) {
        TypedArray a = obtainStyledAttributes(new int[] {attr});
        // The colour defaults to 0 when the theme lacks the attribute, and it is read before
        // recycle hands the TypedArray back for reuse.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Tells whether the home screen lists a screen, so that Up leads there. A screen keeps one in
     * a static field, so the answer is looked up once.
     */
    public static class NavigationHelper {
        /**
         * Null until the first isReachable call, after which the answer is kept. One helper must
         * therefore serve one screen class, because a different class would get the first class's
         * answer.
         */
        private Boolean reachable;

        /** style names the screen's navigation style; only the material Up arrow exists here. */
        public boolean isReachable(MivorioActivity activity, String style) {
            if (reachable == null) {
                // Compares the fully qualified class name, such as
                // com.mivorio.dev689882.app737204.HomeActivity, so the listed names must be fully
                // qualified too.
                reachable = Arrays.asList(activity.getParentClassNamesArray())
                        .contains(activity.getClass().getName());
            }
            return reachable;
        }
    }
}
