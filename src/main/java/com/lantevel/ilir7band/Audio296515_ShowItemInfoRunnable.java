/*
 * Writes one AudioItem's title and description into the owner's shared track info fields, blanks
 * the rest and swaps dialog 3 for dialog 2. It also stops the owner's refresh animation. The owner
 * and item are fixed at construction, and run() takes no other input.
 */
package com.lantevel.ilir7band;

final class Audio296515_ShowItemInfoRunnable implements Runnable {
    final Audio296515 owner;
    final AudioItem item;

    Audio296515_ShowItemInfoRunnable(Audio296515 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; all other track fields are blank.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        // Unlike the callback path, the pending item is cleared before the fields are filled.
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        // The description is copied as is, so a null description is stored as null.
        owner.trackInfoDescription = item.description;
        // Scroll is reset to 0 for each newly shown item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
