/*
 * Holds one snapshot of a stream's server status: counters and a bitrate as plain mutable fields,
 * plus a song title fixed at construction. The shared all-zero EMPTY instance is what empty()
 * hands out as the no-status value.
 */
package com.lantevel.ilir7band;

/**
 * The status of a live stream as its Shoutcast server reports it: whether it is on the air, its
 * listener counts, its bitrate and the song playing.
 */
class TrackInfo2 {

    /**
     * Its online field is zero, so the no-status value also reads as off the air.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    int currentListeners;
    /** Non-zero while the stream is on the air. */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private final String songTitle;

    TrackInfo2(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * @return The one instance that stands for no status; screens compare against it by reference.
     */
    static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * @return The title of the song on the air, or "".
     */
    String getSongTitle() {
        return songTitle;
    }
}
