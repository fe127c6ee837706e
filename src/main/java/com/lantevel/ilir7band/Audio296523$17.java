package com.lantevel.ilir7band;

final class Audio296523$17 implements MetadataListener {
    final Audio296523 activity;
    final AudioItem item;

    Audio296523$17(Audio296523 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
	
    // Retrieved the metadata.
    @Override
    public final void onGotMetadata(TrackInfo trackInfo) {
        // Dialog 3 is removed and every info field is filled before infoReady is set and dialog 2
        // is shown.
        activity.removeDialog(3);
        activity.stopEnableProgressMonitor();
        activity.infoTitle = item.title;
        if ( trackInfo != null ) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoExtra = "";
        activity.infoPath = item.path;
        activity.unhideTrackDetails();
        activity.infoReady = true;
        activity.showCapabilitiesDialog();
        activity.showDialog(2);
    } // end onGotMetadata()

} // end com.lantevel.ilir7band.Audio296523$17.java
