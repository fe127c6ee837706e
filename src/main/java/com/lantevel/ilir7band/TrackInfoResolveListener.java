/*
 * Passes a resolved TrackInfo2 on to showTrackInfo for the item; on error, only codes -3 and -1
 * keep the returned html in lastBadHtml.
 */
package com.lantevel.ilir7band;

final class TrackInfoResolveListener
	implements MetadataFetchTask.ResolveListener
{
	final Audio296519 audio; final AudioItem item;
	
	TrackInfoResolveListener(final Audio296519 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResolved(final TrackInfo2 stream) {
		audio.showTrackInfo(item, stream);
	}
	
	@Override
	public final void onError(final String html, final int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
			// Every other error code is dropped without any effect.
			default:
				break;
		}
	}
}
