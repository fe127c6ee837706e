/*
 * Opens track info dialog 2 on an Audio296523 screen without fetched metadata. It uses the item's
 * title and description and clears trackInfoItem.
 */
package com.lantevel.ilir7band;

final class Audio296523_ShowItemInfoRunnable implements Runnable {
    final Audio296523 activity;
    final AudioItem item;

    Audio296523_ShowItemInfoRunnable(Audio296523 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void run() {
        // Shows the same details as a metadata result, with everything except title and description left
        // empty. Unlike that path, the pending item is cleared before the fields are filled.
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset so the dialog's stored scroll offset does not carry over from an earlier track.
        activity.trackInfoScrollY = 0;
        // Set only after every field is filled, just before showDialog(2).
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	} // end run()
} // end com.lantevel.ilir7band.Audio296523_ShowItemInfoRunnable.java
