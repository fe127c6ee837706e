/*
 * Turns a TrackInfo callback into track-info state on the owner. The title and description come
 * from the AudioItem, and artist, album and year come from trackInfo. The callback then removes
 * dialog 3 and shows dialog 2.
 */
package com.lantevel.ilir7band;

final class TrackMetadataListener implements MetadataListener {
    final Audio296513 owner;
    final AudioItem item;

    TrackMetadataListener(Audio296513 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Every field is set before the dialog is shown so its views read the new values.
        owner.removeDialog(3);
        owner.hideRefreshAction();

        owner.trackInfoTitle = item.title;

        // A null trackInfo still opens dialog 2, with artist, album and year as empty strings
        // rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The shoutcast field is blanked whether or not trackInfo is present.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
