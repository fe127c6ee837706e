/*
 * Listener for one item's metadata fetch on an Audio296517 screen. A resolved TrackInfo2 is
 * forwarded with the stored item to showTrackInfo, and only the error path can change lastBadHtml.
 */
package com.lantevel.ilir7band;

final class Audio296517_StreamInfoListener implements MetadataFetchTask.ResolveListener {
    final Audio296517 outer;
    final AudioItem item;
    
    Audio296517_StreamInfoListener(final Audio296517 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned HTML on the activity. Every other code is
        // dropped and nothing is shown.
        switch (n) {
            case -3:
            case -1:
                this.outer.lastBadHtml = lastBadHtml;
                break;
            default:
                break;
        }
    }
    
    @Override
    public final void onResolved(final TrackInfo2 resolvedStream) {
        // The result passes on unchanged; the item is the one captured at construction.
        this.outer.showTrackInfo(this.item, resolvedStream);
    }
}
