package com.lantevel.ilir7band;

import android.widget.Toast;

final class Audio296518_TrackInfoErrorRunnable implements Runnable {
    final Audio296518 this$0;
    
    Audio296518_TrackInfoErrorRunnable(final Audio296518 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast reports the failure.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
