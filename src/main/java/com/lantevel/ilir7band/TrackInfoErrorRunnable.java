/*
 * Closes dialog 3 and tells the user, with a toast, that track info could not be fetched.
 */
package com.lantevel.ilir7band;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio296519 audio;
	
	TrackInfoErrorRunnable(final Audio296519 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		final Toast toast =
			Toast.makeText(
				audio, R.string.unable_to_get_track_info,
				1);
		toast.show();
		return;
	}
}
