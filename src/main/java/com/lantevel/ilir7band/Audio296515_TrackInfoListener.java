/*
 * Handles a metadata lookup result for one AudioItem on an Audio296515 screen. It closes dialog 3,
 * stops the refresh animation, copies the item's title and description plus the result's artist,
 * album and year into the owner's trackInfo fields, and opens dialog 2.
 */
package com.lantevel.ilir7band;

final class Audio296515_TrackInfoListener implements MetadataListener {
    final Audio296515 owner;
    final AudioItem item;

    Audio296515_TrackInfoListener(Audio296515 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackinfo leaves artist, album and year
     * blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        // Title and description come from the item in both branches, never from the result.
        owner.trackInfoTitle = item.title;
        if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever trackinfo holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // A newly shown dialog starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Cleared after showingTrackInfo is set, so both are settled before showDialog(2) runs.
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
