/*
 * Fills the track info fields of Audio296519 from the AudioItem alone, blanking artist, album,
 * year and shoutcast text and clearing pendingTrack, then swaps dialog 3 for dialog 2.
 */
package com.lantevel.ilir7band;

final class ShowItemInfoRunnable implements Runnable {
	final Audio296519 audio;
	final AudioItem item;
	
	ShowItemInfoRunnable(final Audio296519 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
