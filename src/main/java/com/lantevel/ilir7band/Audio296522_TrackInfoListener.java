/*
 * Applies a metadata lookup result for one AudioItem to an Audio296522 screen. It closes dialog 3,
 * hides the refresh item, fills the trackInfo fields from the item and the result, and opens
 * dialog 2.
 */
package com.lantevel.ilir7band;

final class Audio296522_TrackInfoListener implements MetadataListener {
    final Audio296522 audio;
    final AudioItem item;

    Audio296522_TrackInfoListener(Audio296522 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.hideRefreshItem();
        // The title comes from the item in both branches.
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of keeping an earlier track's
        // values; dialog 2 still opens.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast text is cleared on every call, so none carries over from an earlier track.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // Set after the fields are filled; the pending item is cleared before the dialog shows.
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrack = null;
        this.audio.showDialog(2);
    }
}
