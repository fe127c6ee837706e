/*
 * Copies an AudioItem's title and description into the owner's track-info fields, blanking artist,
 * album, year and shoutcast and resetting the scroll position; it then removes dialog 3 and shows
 * dialog 2. Because it is a Runnable, it can be posted to run on the owner's thread.
 */
package com.lantevel.ilir7band;

final class TrackInfoApplyTask implements Runnable {
    final Audio296513 owner;
    final AudioItem item;

    TrackInfoApplyTask(Audio296513 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
