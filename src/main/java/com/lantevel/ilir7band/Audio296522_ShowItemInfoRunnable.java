/*
 * Shows track info dialog 2 on an Audio296522 screen from the item alone. It closes dialog 3,
 * hides the refresh item, and fills title and description from the item, with artist, album, year
 * and Shoutcast text empty.
 */
package com.lantevel.ilir7band;

final class Audio296522_ShowItemInfoRunnable implements Runnable {
    final Audio296522 audio;
    final AudioItem item;

    Audio296522_ShowItemInfoRunnable(Audio296522 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.hideRefreshItem();
        // The pending item is cleared before the fields are set and before showingTrackInfo becomes
        // true.
        this.audio.pendingTrack = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset is reset for the new content.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
