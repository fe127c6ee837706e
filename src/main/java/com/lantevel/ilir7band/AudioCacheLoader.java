/*
 * An IntentService that reads a serialized cache map from the app's private files and broadcasts
 * the result. The FILENAME extra names the file and is copied into the reply, so receivers can
 * tell which load finished.
 */
package com.lantevel.ilir7band;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads a cache map file written by AudioCacheSaver and broadcasts the map with LOADED, or ERROR
 * when the file can't be read. A file that doesn't exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lantevel.ilir7band.extra.FILENAME");
        Intent resultIntent = new Intent();
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lantevel.ilir7band.extra.FILENAME", fileName);
        try {
            AudioCacheMap cache = new AudioCacheMap();
            // Checked first because openFileInput would otherwise throw FileNotFoundException, an
            // IOException, and turn a missing file into ERROR instead of an empty LOADED map.
            if (getFileStreamPath(fileName).exists()) {
                ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
                try {
                    cache = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
                } finally {
                    // Closed in finally so the stream is released even when readObject throws.
                    in.close();
                }
            }
            resultIntent.setAction("com.lantevel.ilir7band.AudioCacheLoader.broadcast.LOADED");
            resultIntent.putExtra("com.lantevel.ilir7band.extra.AUDIO_CACHE", cache);
        } catch (IOException | ClassNotFoundException e) {
            resultIntent.setAction("com.lantevel.ilir7band.AudioCacheLoader.broadcast.ERROR");
        }
        // Exactly one broadcast is sent per request, either LOADED or ERROR.
        sendBroadcast(resultIntent);
    }
}
