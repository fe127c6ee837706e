/*
 * Applies a metadata lookup result for one AudioItem to an Audio296516 screen. It closes dialog 3,
 * hides the refresh action, stores the item's title and description and the result's artist, album
 * and year in the activity's trackInfo fields, clears the pending item and opens dialog 2.
 */
package com.lantevel.ilir7band;

final class Audio296516_TrackInfoListener implements MetadataListener {
    final Audio296516 activity;
    final AudioItem item;

    Audio296516_TrackInfoListener(Audio296516 audio296516, AudioItem audioItem) {
        this.activity = audio296516;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo incoming) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.hideRefreshAction();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping the values from an
        // earlier track.
        if (incoming != null) {
            this.activity.trackInfoArtist = incoming.artist;
            this.activity.trackInfoAlbum = incoming.album;
            this.activity.trackInfoYear = incoming.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always blank on this path, even when the result carries data.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The stored scroll offset is reset for the new content.
        this.activity.trackInfoScrollY = 0;
        // Set before the pending item is cleared.
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackInfoItem = null;
        this.activity.showDialog(2);
    }
}
