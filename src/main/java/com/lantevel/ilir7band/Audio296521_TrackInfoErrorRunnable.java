/*
 * Reports a failed track info lookup on an Audio296521 screen by removing dialog 3 and showing a
 * long toast.
 */
package com.lantevel.ilir7band;

import android.widget.Toast;

final class Audio296521_TrackInfoErrorRunnable implements Runnable {
    final Audio296521 audio;

    Audio296521_TrackInfoErrorRunnable(Audio296521 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
