/*
 * Receives the outcome of a MetadataFetchTask lookup for one AudioItem. A resolved TrackInfo2 is
 * handed, with that item, to the outer instance's showTrackInfo. An error only records the
 * returned html for two codes.
 */
package com.lantevel.ilir7band;

final class Audio296508_StreamInfoListener implements MetadataFetchTask.ResolveListener {
    final Audio296508 outer;
    final AudioItem item;
    
    Audio296508_StreamInfoListener(Audio296508 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onResolved(TrackInfo2 trackInfo) {
        // The item passed on is the one stored at construction, not anything taken from trackInfo.
        this.outer.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -1 and -3 keep the returned html in lastBad7Html. Other codes leave
        // it unchanged.
        switch (responseCode) {
        default: 
            break;
        case -1: 
            // Each matching error replaces the stored html, so only the latest one is kept.
            this.outer.lastBad7Html = html;
            break;
        case -3: 
            this.outer.lastBad7Html = html;
            break;
        }
    }
}
