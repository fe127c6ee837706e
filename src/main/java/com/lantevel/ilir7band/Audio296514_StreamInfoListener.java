/*
 * Routes a MetadataFetchTask outcome to the owner. A resolved TrackInfo2 goes to
 * showTrackInfoDialog with the item stored at construction. An error may store its message in the
 * owner's lastBad7Html.
 */
package com.lantevel.ilir7band;

/**
 * Callback for a metadata fetch started for one item; a result opens the track info dialog for
 * that item.
 */
final class Audio296514_StreamInfoListener implements MetadataFetchTask.ResolveListener {
    final Audio296514 owner;
    final AudioItem item;

    Audio296514_StreamInfoListener(Audio296514 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 info) {
        owner.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBad7Html; every other code is ignored.
        switch(code) {
            default: 
                // Returning on default skips the assignment, so an unmatched code such as 404
                // changes nothing.
                return;

            // Case -3 falls through to -1, so both share one assignment, and a later match
            // overwrites the stored message.
            case -3: 
            case -1: 
                owner.lastBad7Html = message;
                break;
        }
    }
}
