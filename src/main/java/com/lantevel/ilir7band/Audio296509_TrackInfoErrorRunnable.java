/*
 * run() closes dialog 3 and shows a long toast. It leaves the owner's track info fields and
 * gettingTrackItem as they were.
 */
package com.lantevel.ilir7band;

import android.widget.Toast;

/*
 * A locally-defined class supplying the "runnable" to be used
 * to show an error toast after a failure to get track info.
 */
final
class  Audio296509_TrackInfoErrorRunnable implements Runnable
{
	final Audio296509    owner;


	//
	Audio296509_TrackInfoErrorRunnable(Audio296509 owner)
	{
		this.owner = owner;
	}

	@Override
	public final  void   run()
	{
		// Dialog 3 is removed before the long toast reports the failure.
		owner.removeDialog(3);

		// The owner is passed as the Context the toast needs.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
							  Toast.LENGTH_LONG).show();
	}
}
