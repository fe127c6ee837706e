package com.lantevel.ilir7band;

final class Audio296518_StreamInfoListener implements MetadataFetchTask.ResolveListener {
    final Audio296518 this$0;
    final AudioItem val$item;
    
    Audio296518_StreamInfoListener(final Audio296518 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned HTML on the activity. Every other code is
        // dropped and nothing is shown.
        switch (n) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = lastBadHtml;
                break;
            default:
                break;
        }
    }
    
    @Override
    public final void onResolved(final TrackInfo2 resolvedStream) {
        this.this$0.showTrackInfo(this.val$item, resolvedStream);
    }
}
