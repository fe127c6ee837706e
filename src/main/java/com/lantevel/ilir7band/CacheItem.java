/*
 * Holds one cached track's file path, completion flag, displayed state and kept playback position,
 * and is saved with Java serialization inside the cache map.
 */
package com.lantevel.ilir7band;

import java.io.Serializable;

/**
 * One track's entry in the cache map. It is written to the cache map file as it is.
 */
public class CacheItem implements Serializable {

    /**
     * A fixed id keeps map files written earlier readable, as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Download and playback states of a track; the list shows them.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** Path of the file the track is downloaded to, or "" when it has none. */
    public String path = "";

    /** True once the download finished and the file holds the whole track. */
    public boolean done;

    public CacheState state = CacheState.NONE;

    /** Playback position kept for the track. */
    public int progress;

    /**
     * @return A new item with no file, not done and in state NONE.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so a caller can change it without affecting anyone else.
        return new CacheItem();
    }
}
