/*
 * Applies a metadata lookup result for one AudioItem to an Audio296518 screen. It closes dialog 3,
 * hides the refresh item, fills the trackInfo fields from the item and the result, marks the info
 * as showing, clears pendingTrackItem and opens dialog 2.
 */
package com.lantevel.ilir7band;

final class Audio296518_TrackInfoListener implements MetadataListener {
    final Audio296518 outer;
    final AudioItem item;
    
    Audio296518_TrackInfoListener(final Audio296518 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.hideRefreshItem();
        // Title and description always come from the item, never from the result.
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2. Artist, album and year are set to empty strings so
        // values from an earlier track are not shown.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // This path never fills the Shoutcast field.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // Cleared only after the fields are filled, unlike the item-only runnable, which clears it
        // first.
        this.outer.pendingTrackItem = null;
        this.outer.showDialog(2);
    }
}
