/*
 * Works out which store installed the app from the installer package name, and turns store links
 * into the id forms the stores use. Both id helpers take the value after the first "id=" in the
 * link, up to the next '&'. openLinks tries the first link and starts the alternate only on
 * ActivityNotFoundException. Both are started in a new task, so a context that is not an activity
 * can start them.
 */
package com.lantevel.ilir7band;

import android.app.ActivityThread;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store link helpers for Market241330: which store installed the app, the app id in a link, and
 * opening a link with a fallback.
 */
public class MarketHelper {

    /**
     * @return The package of the store that installed this app, or "" if unknown.
     */
    private static String getInstaller() {
        Context context = ActivityThread.currentApplication();
        String installer = null;
        if (context != null) {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        }
        // A null from the package manager, or no application, becomes an empty string, so the
        // prefix checks below return false.
        return installer != null ? installer : "";
    }

    public static boolean isAmazonStore() {
        return getInstaller().startsWith("com.amazon");
    }

    public static boolean isSamsungStore() {
        return getInstaller().startsWith("com.sec.android.app.samsungapps");
    }

    /**
     * @return The Amazon store's name of the app in the link ("android?p=" and the value of its
     * id parameter), or "" if it has none.
     */
    public static String extractId(String link) {
        String id = idOf(link);
        // For example a link with "id=a.b" gives "android?p=a.b".
        return id.length() > 0 ? "android?p=" + id : "";
    }

    /**
     * @return The value of the link's id parameter, or "" if it has none.
     */
    private static String idOf(String link) {
        int start = link.indexOf("id=");
        if (start < 0) {
            return "";
        }
        int end = link.indexOf('&', start);
        // For example "details?id=a.b&hl=x" gives "a.b"; without a following '&' the rest of the
        // link is taken.
        return link.substring(start + 3, end < 0 ? link.length() : end);
    }

    /**
     * @return The Samsung store link for the app named in the link, or null if it names none.
     */
    public static String resolveStoreId(Context context, String link) {
        String id = idOf(link);
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : null;
    }

    /**
     * Opens the link, or the alternate link when no app handles the first.
     */
    public static void openLinks(Context context, String link, String alternateLink) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // A failure to open the alternate link is not caught here and reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(alternateLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
