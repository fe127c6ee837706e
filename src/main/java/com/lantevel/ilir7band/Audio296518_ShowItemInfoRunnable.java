package com.lantevel.ilir7band;

final class Audio296518_ShowItemInfoRunnable implements Runnable {
    final Audio296518 this$0;
    final AudioItem val$item;
    
    Audio296518_ShowItemInfoRunnable(final Audio296518 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Same outcome as the metadata listener with no track info. Here the views are updated
        // before the fields are set, not after.
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshItem();
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
