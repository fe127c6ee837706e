package com.lantevel.ilir7band;

final class Audio296522$18 implements Runnable {
    final Audio296522 audio;
    final AudioItem item;

    Audio296522$18(Audio296522 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoViews();
        // The panel is refreshed before the fields are set and before trackInfoLoaded becomes
        // true.
        this.audio.refreshTrackInfoPanel();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackSource = this.item.source;
        this.audio.updateTrackInfoViews();
        this.audio.trackInfoLoaded = true;
        this.audio.showDialog(2);
    }
}
