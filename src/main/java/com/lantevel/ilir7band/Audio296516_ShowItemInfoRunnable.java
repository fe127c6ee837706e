/*
 * Opens the track info dialog for an Audio296516 item without fetched metadata. It closes dialog
 * 3, hides the refresh action, fills the trackInfo fields from the item and shows dialog 2.
 */
package com.lantevel.ilir7band;

/**
 * Shows only the item's own title and description, with every other field blanked.
 */
final class Audio296516_ShowItemInfoRunnable implements Runnable {
    final Audio296516 activity;
    final AudioItem item;

    Audio296516_ShowItemInfoRunnable(Audio296516 audio296516, AudioItem audioItem) {
        this.activity = audio296516;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshAction();
        // Unlike the metadata path, the pending item is cleared here before the fields are filled.
        this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset is zeroed so the new content does not open at an earlier track's
        // position.
        this.activity.trackInfoScrollY = 0;
        // Set only after every field is filled, just before the dialog is shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
