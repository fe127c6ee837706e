/*
 * Writes one AudioItem and an optional TrackInfo result into the outer instance's shared track
 * info fields, then opens dialog 2. Title and description always come from the item. Artist, album
 * and year come from the result only when it is non-null.
 */
package com.lantevel.ilir7band;

final class Audio296508_TrackInfoListener implements MetadataListener {
    final Audio296508 outer;
    final AudioItem item;
    
    Audio296508_TrackInfoListener(Audio296508 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.outer.removeDialog(3);
        this.outer.hideRefreshAction();
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is blanked on every call, whether or not trackInfo is null.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Scroll starts at 0 for each newly shown item.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before dialog 2 opens.
        this.outer.pendingTrackInfoItem = null;
        this.outer.showDialog(2);
    }
}
