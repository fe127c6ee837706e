/*
 * Receives one item's metadata fetch outcome for an Audio296523 screen. A resolved TrackInfo2 is
 * handed with the stored item to showTrackInfo, and an error can only update lastBadHtml.
 */
package com.lantevel.ilir7band;

final class Audio296523_StreamInfoListener implements MetadataFetchTask.ResolveListener {
    final Audio296523 activity;
    final AudioItem item;

    Audio296523_StreamInfoListener(Audio296523 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // The stream has been resolved.
    @Override
    public final void onResolved(TrackInfo2 rs) {
    	// The item captured at construction picks the entry; rs is passed on unchanged.
    	activity.showTrackInfo(item, rs);
    }

    
    // The stream could not be resolved.
    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 keep the message for the activity. Any other code leaves
        // lastBadHtml as it was.
        switch ( errorCode ) {
        	case -3:
        	case -1:
        		activity.lastBadHtml = message;
        		break;
        	default:
        		break;
        }
    } // end onError()
} // end com.lantevel.ilir7band.Audio296523_StreamInfoListener.java
