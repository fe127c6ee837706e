/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast; as a Runnable,
 * it can be posted to the owner's thread.
 */
package com.lantevel.ilir7band;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio296513 owner;

    TrackInfoErrorTask(Audio296513 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
