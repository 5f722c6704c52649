package com.mivorio.dev453956.app918959;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * Base of every screen. It builds the screen (setContentView(), the Toolbar as action bar, Up for
 * a detail screen) and offers the other top-level screens in the options menu.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity());
        }
    }

    /**
     * With the toolbar on, the screen's layout goes below the Toolbar of mivorio_toolbar_activity.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (!isToolbarEnabled()) {
            super.setContentView(layoutResID);
            return;
        }
        super.setContentView(R.layout.mivorio_toolbar_activity);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called when a delayed ad may be loaded; the ad stand-in never delays one. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's swatch and text colours; no palette is read, so nothing calls it. */
    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Adds one item per other screen of getParentClassNamesArray() when showScreens is set and
     * the screen is reachable; each item carries the intent that opens its screen.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showScreens) {
        if (showScreens && isParentReachable()) {
            String[] classNames = getParentClassNamesArray();
            for (int i = 0; i < classNames.length; i++) {
                if (!classNames[i].equals(getClass().getSimpleName())) {
                    Intent intent = new Intent().setClassName(this, getPackageName() + "." + classNames[i]);
                    menu.add(Menu.NONE, Menu.FIRST + i, Menu.CATEGORY_SECONDARY + i,
                            ActivityNames.resolveName(this, i)).setIntent(intent);
                }
            }
        }
        return true;
    }

    /**
     * Up returns a detail screen to the manifest's parentActivityName, above it in the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            startActivity(NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        if (item.getIntent() != null) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Navigation checks; inside a subclass the simple name NavigationHelper means this class.
     */
    public static class NavigationHelper {

        /** True when the activity's class is listed in its getParentClassNamesArray(). */
        public boolean isReachable(MivorioActivity activity, String style) {
            return getIndex(activity) != -1;
        }

        /** The screen's position in its getParentClassNamesArray(), -1 when unlisted. */
        public static int getDefaultIcon(MivorioActivity activity) {
            return getIndex(activity);
        }

        /** The title of the screen at index in R.array.activity_000_classes. */
        public static String getTitle(MivorioActivity activity, int index) {
            return ActivityNames.resolveName(activity, index);
        }

        private static int getIndex(MivorioActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();
            for (int i = 0; i < classNames.length; i++) {
                if (classNames[i].equals(activity.getClass().getSimpleName())) {
                    return i;
                }
            }
            return -1;
        }
    }
}
