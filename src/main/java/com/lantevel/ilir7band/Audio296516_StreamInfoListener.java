/*
 * Receives one item's metadata fetch outcome for an Audio296516 screen and hands a resolved
 * TrackInfo2, with the stored item, to showTrackInfo; an error never opens or closes a dialog
 * here.
 */
package com.lantevel.ilir7band;

final class Audio296516_StreamInfoListener implements MetadataFetchTask.ResolveListener {
    final Audio296516 activity;
    final AudioItem item;

    Audio296516_StreamInfoListener(Audio296516 audio296516, AudioItem audioItem) {
        this.activity = audio296516;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 s) {
        // The result passes on unchanged; the item is the one captured at construction.
        this.activity.showTrackInfo(this.item, s);
    }

    @Override
    public final void onError(String code, int httpResponseCode) {
        // Only the codes -1 and -3 record the code string in lastBad7Html. Every other code is
        // ignored and nothing is shown.
        switch (httpResponseCode) {
            case -3:
            case -1:
                this.activity.lastBad7Html = code;
                return;
            default:
                return;
        }
    }
}
