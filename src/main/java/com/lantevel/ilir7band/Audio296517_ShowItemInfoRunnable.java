/*
 * Opens track info dialog 2 on an Audio296517 screen from the item alone. Artist, album, year and
 * Shoutcast text are left empty and pendingInfoItem is cleared.
 */
package com.lantevel.ilir7band;

final class Audio296517_ShowItemInfoRunnable implements Runnable {
    final Audio296517 outer;
    final AudioItem item;
    
    Audio296517_ShowItemInfoRunnable(final Audio296517 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same outcome as the metadata listener with no track info. Here the views are updated
        // before the fields are set, not after.
        this.outer.removeDialog(3);
        this.outer.hideRefreshAction();
        // Cleared first, before any field is set or showingTrackInfo becomes true.
        this.outer.pendingInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll offset is zeroed so the dialog starts at its top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
