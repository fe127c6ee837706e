/*
 * Forwards a resolved TrackInfo2 for its AudioItem to the owner's showTrackInfo. On error it
 * stores the returned HTML in lastBadHtml only for response codes -3 and -1, and ignores every
 * other code.
 */
package com.lantevel.ilir7band;

final class TrackInfoListener implements MetadataFetchTask.ResolveListener {
    final Audio296513 owner;
    final AudioItem item;
    TrackInfoListener(Audio296513 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResolved(TrackInfo2 resolved) {
        owner.showTrackInfo(item, resolved);
    }
    @Override
    public final void onError(String html, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
