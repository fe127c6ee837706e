/*
 * Answers the cache questions with fixed values, except storage availability, which is read from
 * the platform on each call.
 */
package com.lantevel.ilir7band;

import android.os.Environment;

/**
 * The cache settings the screens and the cache service read. The app has no settings screen for
 * them, so the choices are fixed here.
 */
public class CacheSettings {

    /**
     * @return True when external storage, where the cache folder is, is mounted.
     */
    public static boolean isStorageAvailable() {
        // Any state other than mounted, including read-only mounted, counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return True: a finished entry keeps its done mark while its file is still on disk.
     */
    public static boolean isFileCheckEnabled() {
        return true;
    }

    /**
     * @return True: entries left QUEUED are downloaded when the list refreshes their states.
     */
    public static boolean isQueueDownloadEnabled() {
        return true;
    }
}
