/*
 * run() closes dialog 3 and shows a long toast, without touching any track info field or the
 * pending item of the outer instance.
 */
package com.lantevel.ilir7band;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Audio296508_TrackInfoErrorRunnable implements Runnable {
    final Audio296508 outer;
    
    Audio296508_TrackInfoErrorRunnable(Audio296508 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The outer instance is passed as the Context the toast needs.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
