package com.lantevel.ilir7band;

final class Audio296517_TrackInfoListener implements MetadataListener {
    final Audio296517 this$0;
    final AudioItem val$item;
    
    Audio296517_TrackInfoListener(final Audio296517 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens dialog 2. Artist, album and year are set to empty strings so
        // values from an earlier track are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // This path never fills the Shoutcast field.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingInfoItem = null;
        this.this$0.showDialog(2);
    }
}
