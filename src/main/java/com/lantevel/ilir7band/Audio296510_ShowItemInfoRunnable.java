/*
 * run() swaps dialog 3 for dialog 2 and fills the owner's shared track info fields from one
 * AudioItem alone. It also hides the owner's refresh item and clears pendingTrack, using the owner
 * and item fixed at construction.
 */
package com.lantevel.ilir7band;

/*
 * A locally-defined class supplying the "runnable" to be used
 * to pop up the track info dialog for an AudioItem without
 * retrieved track info.
 */
final
class  Audio296510_ShowItemInfoRunnable implements Runnable
{
	final Audio296510    owner;
	final AudioItem      item;


	//
	Audio296510_ShowItemInfoRunnable(Audio296510 owner, AudioItem item)
	{
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final  void   run()
	{
		owner.removeDialog(3);

		owner.hideRefreshItem();
		// Here the pending item is cleared before the fields are filled and before showingTrackInfo
		// is set.
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		// No track info is fetched on this path, so artist, album and year are always empty.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum  = "";
	    owner.trackInfoYear   = "";

		// The shoutcast field is blanked on this path too.
		owner.trackInfoShoutcast   = "";
		// The description is copied as is, so a null description is stored as null.
		owner.trackInfoDescription = item.description;

		// Scroll goes back to 0 so an earlier item's position is not kept.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
