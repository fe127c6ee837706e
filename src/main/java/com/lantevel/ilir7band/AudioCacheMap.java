/*
 * Records per-uri download state, progress, path and done flag in a HashMap guarded by the
 * instance lock, and passes between components as a Parcelable. Getters return a fresh empty
 * CacheItem for an unknown uri without storing it. Setters go through obtainItem, which inserts an
 * entry on first use.
 */
package com.lantevel.ilir7band;

import android.app.ActivityThread;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;

/**
 * The CacheTask the cache service holds. It travels in intents to AudioCacheSaver and back from
 * AudioCacheLoader, which write and read its items.
 */
public class AudioCacheMap implements CacheTask, Parcelable {

    /**
     * A map that holds nothing; the service replaces it with a new map when it is created.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Rebuilds the map from the single Serializable that writeToParcel writes; the listener does
     * not travel with it.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source) {
            return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /** The entries by uri; AudioCacheSaver writes this map to the cache map file. */
    final HashMap<String, CacheItem> items;

    private StatusListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    /**
     * Wraps the given map without copying it, so later changes show through both references.
     */
    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * @return The entry for the uri, added first when there is none.
     */
    private CacheItem obtainItem(String uri) {
        // Called only from synchronized setters, so the lookup and the insert both happen under
        // the instance lock.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        // An unknown uri reads as CacheItem.empty(), so the result is that empty item's done flag
        // and nothing is added.
        return getItem(uri).done;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getFilePath(String url) {
        return getItem(url).path;
    }

    @Override
    public synchronized String getFileName(String url) {
        // File.getName keeps only the last path segment; for example, a path ending in /1a2b.mp3
        // gives 1a2b.mp3.
        return new File(getItem(url).path).getName();
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The cache folder is the app's folder for cached files on external storage.
     */
    @Override
    public String getCacheDirPath() {
        return ActivityThread.currentApplication().getExternalCacheDir().getPath();
    }

    /**
     * The file is named after the url's hash and keeps the url's extension, so one url always
     * downloads to the same file.
     */
    @Override
    public String createTempPath(String url) {
        // For a url ending in song.mp3 the extension is mp3 and the name is the hex hash plus
        // .mp3. With no extension, the name is the hex hash alone.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // toHexString treats the hash as unsigned, so a hashCode of -1 becomes ffffffff and names
        // never carry a minus sign.
        String name = Integer.toHexString(url.hashCode()) + (extension.length() > 0 ? "." + extension : "");
        return new File(getCacheDirPath(), name).getPath();
    }

    /**
     * The listener is told only when the state really changes.
     */
    @Override
    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = obtainItem(uri);
        // For a new uri, the first status notifies the listener unless it equals the empty item's
        // default state.
        if (item.state != status) {
            item.state = status;
            if (listener != null) listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        obtainItem(uri).path = path;
    }

    @Override
    public synchronized void setDone(String uri, boolean done) {
        obtainItem(uri).done = done;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        obtainItem(uri).progress = progress;
    }

    @Override
    public synchronized void updateItem(String uri, int progress, CacheItem.CacheState status) {
        // Both writes happen in one lock hold. Progress is stored even when the status is
        // unchanged and no listener call follows.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(items);
    }
}
