package com.lantevel.ilir7band;

/**
 * Told on the main thread of the tags AssetInfoTask or RemoteInfoTask read from a track's file.
 */
interface MetadataListener {

    /**
     * @param trackInfo The file's tags, or null if the file could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
