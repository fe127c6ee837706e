/*
 * Handles a failed Audio296523 track info lookup by closing dialog 3 and showing the
 * unable_to_get_track_info string in a toast.
 */
package com.lantevel.ilir7band;

import android.widget.Toast;

final class Audio296523_TrackInfoErrorRunnable implements Runnable {
    final Audio296523 activity;

    Audio296523_TrackInfoErrorRunnable(Audio296523 activity) {
        this.activity = activity;
    }

	@Override
	public final void run() {
        // Removes dialog 3 only. No info field is touched and showingTrackInfo is not set.
        activity.removeDialog(3);
        // LENGTH_LONG keeps the message up longer than a short toast would.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // end run()
} // end com.lantevel.ilir7band.Audio296523_TrackInfoErrorRunnable.java
