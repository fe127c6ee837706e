/*
 * Receives one item's metadata fetch outcome for an Audio296524 screen. A resolved TrackInfo2 goes
 * with the stored item to showShoutcastInfo, and an error can only update lastBadHtml.
 */
package com.lantevel.ilir7band;

final class Audio296524_StreamInfoListener implements MetadataFetchTask.ResolveListener {
    final Audio296524 activity;
    final AudioItem item;

    Audio296524_StreamInfoListener(Audio296524 audio296524, AudioItem audioItem) {
        this.activity = audio296524;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(TrackInfo2 resolvedStream) {
        // Results go to showShoutcastInfo, passed on unchanged together with the stored item.
        this.activity.showShoutcastInfo(this.item, resolvedStream);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the failing URL in lastBadHtml; every other code is
        // ignored and leaves the previous value in place.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
