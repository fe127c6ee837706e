/*
 * Defines the cache map operations, keyed by the track's uri. Lookups fall back to NONE, an empty
 * path or name, or an empty item for an unknown entry. The setters create an entry when one is
 * missing. A single StatusListener is told of each state change. createTempPath and
 * getCacheDirPath give where files live in the cache folder.
 */
package com.lantevel.ilir7band;

/**
 * A map of cached tracks keyed by their uri: where each file is, whether its download finished,
 * its state and the playback position kept for it. The setters add an entry for an unknown uri.
 */
public interface CacheTask {

    /**
     * Told of every change of an entry's state.
     */
    interface StatusListener {
        /**
         * Receives the uri of the changed entry and its new state.
         */
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    boolean hasItem(String uri);

    /**
     * @return True when the entry's download finished.
     */
    boolean isCached(String uri);

    /**
     * @return The entry's state, or NONE for an unknown uri.
     */
    CacheItem.CacheState getStatus(String uri);

    /**
     * @return The path of the entry's file, or "" for an unknown uri.
     */
    String getFilePath(String url);

    /**
     * @return The name of the entry's file, or "" for an unknown uri.
     */
    String getFileName(String url);

    /**
     * @return The entry, or an empty item for an unknown uri.
     */
    CacheItem getItem(String uri);

    /**
     * @return The folder the cached files are kept in.
     */
    String getCacheDirPath();

    /**
     * @return The path in the cache folder the url's file is downloaded to.
     */
    String createTempPath(String url);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setDone(String uri, boolean done);

    /**
     * Keeps the playback position of the entry.
     */
    void setProgress(String uri, int progress);

    void updateItem(String uri, int progress, CacheItem.CacheState status);

    void setListener(StatusListener listener);
}
