/*
 * Bridges a MetadataFetchTask resolve for one item to Audio296521. A TrackInfo2 result is shown
 * with the stored item through showTrackInfo, and an error can only update lastBad7Html.
 */
package com.lantevel.ilir7band;

/**
 * Forwards a metadata resolve result for one item to its Audio296521 screen.
 */
final class Audio296521_StreamInfoListener implements MetadataFetchTask.ResolveListener {
    final Audio296521 audio;
    final AudioItem item;

    Audio296521_StreamInfoListener(Audio296521 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackInfo2 resolvedStream) {
        // The stored item, not anything in the result, chooses which entry is shown.
        this.audio.showTrackInfo(this.item, resolvedStream);
    }

    @Override
    public final void onError(String jsonResponse, int statusCode) {
        // Only codes -3 and -1 keep the response body; any other failure code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.audio.lastBad7Html = jsonResponse;
                break;
        }
    }
}
