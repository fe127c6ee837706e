/*
 * Opens the uri in the background, passes the response stream to TrackInfo.read, and gives the
 * result to the listener on the main thread. Any IOException yields null instead.
 */
package com.lantevel.ilir7band;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote file over HTTP, executed with the file's uri.
 */
class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final MetadataListener listener;

    RemoteInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            // try-with-resources closes the stream before the finally block disconnects.
            try (InputStream in = connection.getInputStream()) {
                return TrackInfo.read(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
