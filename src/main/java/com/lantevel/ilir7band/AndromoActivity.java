package com.lantevel.ilir7band;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content and title, and navigates up to the parent screen
 * named in the screen's parent class names.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Checks whether a screen's parent activity exists in this app.
     */
    public static class ParentReachabilityChecker {

        /**
         * @param activity The screen.
         * @param theme The look the screen is drawn in.
         * @return True if one of the screen's parent classes can be loaded.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No toolbar image gives colors, so the screen keeps its theme's colors.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * The screens' receivers take the broadcasts of this app alone.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the toolbar's colors are known.
     *
     * @param color The toolbar color, or -1 if none.
     * @param primaryColor The color for text and other elements, or -1 for the theme's.
     */
    protected abstract void onToolbarSwatchReady(int color, int primaryColor);

    protected abstract boolean isDetailActivity();

    /**
     * @return True: the screen shows its toolbar unless it says otherwise.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return Nothing: the screens keep no object across configuration changes.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Ends the screen's menu set-up.
     *
     * @param isDetail True for a detail screen.
     * @return True so that the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
