/*
 * Reads the player type stored under PLAYER_TYPE, falling back to STREAM; a stored name that
 * matches no constant makes valueOf throw.
 */
package com.lantevel.ilir7band;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings from the app's default preferences.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
