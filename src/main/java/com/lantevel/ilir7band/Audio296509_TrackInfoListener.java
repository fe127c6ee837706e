/*
 * Fills the owner's shared track info fields from one AudioItem and an optional TrackInfo result,
 * then opens dialog 2. Title and description always come from the item. Artist, album and year
 * come from the result when it is non-null.
 */
package com.lantevel.ilir7band;

/*
 * A locally-defined class receiving the track info of an AudioItem
 * and showing it in the track info dialog.
 */
final
class  Audio296509_TrackInfoListener implements MetadataListener
{
	final Audio296509    owner;
	final AudioItem      item;


	//
	Audio296509_TrackInfoListener(Audio296509 owner, AudioItem item)
	{
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final  void    onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed and the fields cleared first, so dialog 2 opens with only this
		// item's values.
		owner.removeDialog(3);

		owner.hideRefreshItem();
		owner.trackInfoTitle = item.title;

		// A null info still opens the dialog, with artist, album and year left empty.
		if (info != null) {
		    owner.trackInfoArtist = info.artist;
		    owner.trackInfoAlbum  = info.album;
		    owner.trackInfoYear   = info.year;
		}

		else {
			owner.trackInfoArtist = "";
		    owner.trackInfoAlbum  = "";
		    owner.trackInfoYear   = "";
		}

		// Shoutcast is always blank on this path, whatever info holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription =  item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		// gettingTrackItem is cleared only after every field is set, just before the dialog opens.
		owner.gettingTrackItem = null;
		owner.showDialog(2);
	}
}
