/*
 * run() closes dialog 3 and shows a long toast, leaving the owner's track info fields and
 * pendingTrackInfoItem unchanged.
 */
package com.lantevel.ilir7band;

import android.widget.Toast;

final class Audio296514_TrackInfoErrorRunnable implements Runnable {
    final Audio296514 owner;

    Audio296514_TrackInfoErrorRunnable(Audio296514 audio) {
        owner = audio;
    }

    /**
     * Removes dialog 3 and reports the failure in a long toast.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the Context the toast needs.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
