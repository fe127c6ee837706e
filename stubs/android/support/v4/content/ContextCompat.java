/*
 * Stand-in for the support library's ContextCompat: hands on to the framework Context.
 */
package android.support.v4.content;

import android.content.Context;

/**
 * Permission checks on a context.
 */
public class ContextCompat {

    /**
     * @return PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
