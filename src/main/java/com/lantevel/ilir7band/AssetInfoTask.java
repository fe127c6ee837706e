package com.lantevel.ilir7band;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset file, executed with the file's descriptor.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final MetadataListener listener;

    AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try (InputStream in = files[0].createInputStream()) {
            return TrackInfo.read(in);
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
