/*
 * Stand-in for the support library's MenuItemCompat: hands on to the framework MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Shows and stops the progress of a menu item whose action view is a progress bar (the menu
 * declares android:actionViewClass="android.widget.ProgressBar" and
 * android:showAsAction="always|collapseActionView").
 */
public class MenuItemCompat {

    /**
     * Stops the progress: collapses the item's action view.
     */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    /**
     * Starts the progress: expands the item's action view.
     */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
