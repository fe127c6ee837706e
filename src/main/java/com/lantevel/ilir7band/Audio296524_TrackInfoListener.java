/*
 * Applies a metadata lookup result for one AudioItem to an Audio296524 screen. It closes dialog 3,
 * hides the refresh icon, fills the trackInfo fields, refreshes the adapter, and then opens dialog
 * 2 with showingTrackInfo set and trackInfoItem cleared.
 */
package com.lantevel.ilir7band;

final class Audio296524_TrackInfoListener implements MetadataListener {
    final Audio296524 activity;
    final AudioItem item;

    Audio296524_TrackInfoListener(Audio296524 audio296524, AudioItem audioItem) {
        this.activity = audio296524;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens. The title and description always come from the
        // item, whatever the lookup returned.
        this.activity.removeDialog(3);
        this.activity.hideRefreshIcon();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so nothing from an earlier track is left
        // showing.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast text is always blank on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Runs after every field is set and before showingTrackInfo changes. No scroll offset is
        // reset here.
        this.activity.refreshAdapter();
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoItem = null;
        this.activity.showDialog(2);
    }
}
