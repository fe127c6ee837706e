/*
 * Handles a failed Audio296524 track info lookup by removing dialog 3 and showing a long
 * unable_to_get_track_info toast; no other state changes.
 */
package com.lantevel.ilir7band;

import android.widget.Toast;

final class Audio296524_TrackInfoErrorRunnable implements Runnable {
    final Audio296524 activity;

    Audio296524_TrackInfoErrorRunnable(Audio296524 audio296524) {
        this.activity = audio296524;
    }

    @Override
    public final void run() {
        // Closes dialog 3.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
