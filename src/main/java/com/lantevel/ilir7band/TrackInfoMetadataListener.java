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
	public final void onMetadataLoaded(final TrackInfo info) {
		audio.removeDialog(3);
		audio.hideProgress();
		audio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blanked.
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
		// Labels are refreshed after every field is set and before the dialog is shown.
		audio.updateTrackInfoLabels();
		audio.showingTrackInfo = true;
		audio.setTrackInfoButtonState();
		audio.showDialog(2);
	}
}
