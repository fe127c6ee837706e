/*
 * Handles a failed Audio296518 track info lookup by closing dialog 3 and showing a toast; it
 * changes no info field and does not set showingTrackInfo.
 */
package com.lantevel.ilir7band;

import android.widget.Toast;

final class Audio296518_TrackInfoErrorRunnable implements Runnable {
    final Audio296518 outer;
    
    Audio296518_TrackInfoErrorRunnable(final Audio296518 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast reports the failure.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
