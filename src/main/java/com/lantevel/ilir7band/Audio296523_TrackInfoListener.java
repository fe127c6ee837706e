/*
 * Applies a metadata lookup result for one AudioItem to an Audio296523 screen. It copies the
 * item's title and description and the result's artist, album and year into the activity's
 * trackInfo fields before opening dialog 2.
 */
package com.lantevel.ilir7band;

final class Audio296523_TrackInfoListener implements MetadataListener {
    final Audio296523 activity;
    final AudioItem item;

    Audio296523_TrackInfoListener(Audio296523 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
	
    // Retrieved the metadata.
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and every info field is filled before showingTrackInfo is set and dialog 2
        // is shown.
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank so no earlier
        // values remain.
        if ( trackInfo != null ) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Never filled on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Cleared only after showingTrackInfo is set.
        activity.trackInfoItem = null;
        activity.showDialog(2);
    } // end onTrackInfo()

} // end com.lantevel.ilir7band.Audio296523_TrackInfoListener.java
