/*
 * Takes fetched metadata for an AudioItem, fills the track info fields of Audio296519 from it and
 * the item, clears pendingTrack, then replaces dialog 3 with dialog 2.
 */
package com.lantevel.ilir7band;

final class TrackInfoMetadataListener implements MetadataListener
{
	final Audio296519 audio;
	final AudioItem item;
	
	TrackInfoMetadataListener(Audio296519 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrack = null;
		audio.showDialog(2);
	}
}
