package com.lantevel.ilir7band;

final class Audio296521$17 implements TrackInfoCallback {
    final Audio296521 audio;
    final AudioItem item;

    Audio296521$17(Audio296521 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoViews();
        this.audio.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackGenre = trackInfo.genre;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }
        // The comment is cleared on every call, so none carries over from an earlier track.
        this.audio.trackComment = "";
        this.audio.trackSource = this.item.source;
        this.audio.updateTrackInfoViews();
        // Set after the views are updated, so the panel refresh below reads the finished state.
        this.audio.trackInfoLoaded = true;
        this.audio.refreshTrackInfoPanel();
        this.audio.showDialog(2);
    }
}
