/*
 * Stand-in for the support library's ActivityCompat: each call hands on to the framework Activity.
 */
package android.support.v4.app;

import android.app.Activity;

/**
 * Runtime permission requests of an activity.
 */
public class ActivityCompat {

    /**
     * Asks for the permissions; the answer comes to activity.onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always calls the framework method, while the support library reports results itself
        // below API 23.
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * @return true if the user refused the permission before and the app should explain why.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
