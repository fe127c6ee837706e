package com.lantevel.ilir7band;

final class Audio296523$18 implements Runnable {
    final Audio296523 activity;
    final AudioItem item;

    Audio296523$18(Audio296523 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void run() {
        // Shows the same details as a metadata result, with everything except title and path left
        // empty. Unlike that path, the capabilities dialog opens before the fields are filled.
        activity.removeDialog(3);
        activity.stopEnableProgressMonitor();
        activity.showCapabilitiesDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoExtra = "";
        activity.infoPath = item.path;
        activity.unhideTrackDetails();
        activity.infoReady = true;
        activity.showDialog(2);
	} // end run()
} // end com.lantevel.ilir7band.Audio296523$18.java
