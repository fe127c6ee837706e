/*
 * Bridges a MetadataFetchTask lookup for one AudioItem to the owner. Success goes to the owner's
 * showTrackInfo with the item fixed at construction. Failure only updates the owner's lastBadHtml
 * for codes -1 and -3, and nothing is shown from here.
 */
package com.lantevel.ilir7band;

/*
 * A locally-defined class supplying callback functions to the
 * MetadataFetchTask instance.
 */
final
class  Audio296509_StreamInfoListener implements MetadataFetchTask.ResolveListener
{
	final Audio296509    owner;
	final AudioItem      item;


	// The explicit constructor receives the instance of the
	// outer class and the AudioItem to be described.
	Audio296509_StreamInfoListener(Audio296509 owner, AudioItem item)
	{
		this.owner = owner;
		this.item  = item;
	}

	@Override
	public final  void    onResolved(TrackInfo2 s)
	{
		// Passes the item and the resolved stream straight to the outer instance; nothing is done
		// here.
		owner.showTrackInfo(item, s);
	}

	@Override
	public final  void    onError(String resp, int respCode)
	{
		// Keep the response for codes -1 and -3...
		//
		switch (respCode) {

		// Case -1 has no break and falls through into -3, so both codes run the same assignment.
		case -1:
		case -3:
			// Any other code leaves lastBadHtml as it was; a later -1 or -3 overwrites it.
			owner.lastBadHtml = resp;
		}
	}
}
