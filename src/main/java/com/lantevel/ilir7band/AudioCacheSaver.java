/*
 * Serializes a cache map's entries to an app-private file on the IntentService worker thread, then
 * reports the outcome by broadcast. The request intent carries the file name and the map. The
 * map's items are written with Java serialization, replacing any earlier content of the file. A
 * SAVED or ERROR broadcast carrying the same file name follows.
 */
package com.lantevel.ilir7band;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map that came with the intent to the app's private file of the given name and
 * broadcasts SAVED, or ERROR when the file can't be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lantevel.ilir7band.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.lantevel.ilir7band.extra.AUDIO_CACHE");
        Intent resultIntent = new Intent();
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name goes into both outcomes, so a receiver can match the result to its
        // request.
        resultIntent.putExtra("com.lantevel.ilir7band.extra.FILENAME", fileName);
        try {
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
            try {
                // Locking the map keeps code that synchronizes on the same object from changing it
                // mid-write.
                synchronized (cache) {
                    out.writeObject(cache.items);
                }
            } finally {
                // Closing in finally means a failure during close still reaches the catch and
                // produces ERROR.
                out.close();
            }
            resultIntent.setAction("com.lantevel.ilir7band.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            resultIntent.setAction("com.lantevel.ilir7band.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(resultIntent);
    }
}
