package com.lantevel.ilir7band;

import android.content.Context;

/**
 * The app's name, for texts that mention it.
 */
public class AppInfo {

    /**
     * @return The resource id of the app's label.
     */
    public static int getId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @return The label with the given resource id.
     */
    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
