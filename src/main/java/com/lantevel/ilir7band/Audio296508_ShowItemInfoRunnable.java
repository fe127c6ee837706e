/*
 * Swaps dialog 3 for dialog 2 for one AudioItem, using only data the item already holds. run()
 * writes straight into the outer instance's shared track info fields and clears its pending item,
 * with the outer instance and item fixed at construction.
 */
package com.lantevel.ilir7band;

/**
 * Shows dialog 2 with only the item's title and description, with all other track fields blanked.
 */
final class Audio296508_ShowItemInfoRunnable implements Runnable {
    final Audio296508 outer;
    final AudioItem item;
    
    Audio296508_ShowItemInfoRunnable(Audio296508 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.hideRefreshAction();
        // The pending item is dropped before any field is written, so the outer instance no longer
        // refers to it while this item's values go in.
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Scroll is reset to 0 so an earlier item's scroll position is not carried over.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
