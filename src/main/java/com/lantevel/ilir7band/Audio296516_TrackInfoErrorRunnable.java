/*
 * Reports a failed track info lookup on an Audio296516 screen by removing dialog 3 and showing a
 * long unable_to_get_track_info toast.
 */
package com.lantevel.ilir7band;

import android.widget.Toast;

final class Audio296516_TrackInfoErrorRunnable implements Runnable {
    final Audio296516 activity;

    Audio296516_TrackInfoErrorRunnable(Audio296516 audio296516) {
        this.activity = audio296516;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
