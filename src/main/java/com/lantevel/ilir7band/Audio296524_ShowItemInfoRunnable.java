/*
 * Opens track info dialog 2 on an Audio296524 screen from the item alone, with artist, album, year
 * and Shoutcast text blank. It also calls refreshAdapter before marking the info as showing.
 */
package com.lantevel.ilir7band;

final class Audio296524_ShowItemInfoRunnable implements Runnable {
    final Audio296524 activity;
    final AudioItem item;

    Audio296524_ShowItemInfoRunnable(Audio296524 audio296524, AudioItem audioItem) {
        this.activity = audio296524;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with the other fields blank. Here
        // the pending item is cleared before the fields are set and before showingTrackInfo.
        this.activity.removeDialog(3);
        this.activity.hideRefreshIcon();
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Runs after all fields are set and before showingTrackInfo changes. No scroll offset is
        // reset on this path.
        this.activity.refreshAdapter();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
