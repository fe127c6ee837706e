/*
 * Runs downloads one at a time on the IntentService worker thread and reports each step by
 * broadcast. A cancel request is caught on the main thread and recorded in a volatile field, which
 * the copy loop of the running download checks after each buffer. Every broadcast carries the url,
 * the target path, the autoplay flag and an error message, so receivers can match it to its
 * request and pass autoplay along.
 */
package com.lantevel.ilir7band;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a url to a path, one request after another, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A response whose type is in UNACCEPTABLE_MIME_TYPES is refused.
 * Without OVERWRITE a file already at the path is kept and reported as downloaded. The CANCEL
 * action stops the running download of its url; the partly written file is removed.
 */
public class FileDownloader extends IntentService {

    /** The url whose running download is to stop. */
    private volatile String cancelledUrl;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is taken here on the main thread, since the queue is busy with the download.
        if ("com.lantevel.ilir7band.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The field is volatile, so the worker thread sees the new value without locking.
            cancelledUrl = intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI");
        }
        // The cancel intent is still queued; onHandleIntent drops it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.lantevel.ilir7band.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI");
        String path = intent.getStringExtra("com.lantevel.ilir7band.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false);
        File file = new File(path);
        // Clearing the field here means a cancel recorded before this download started does not
        // stop it.
        cancelledUrl = null;
        // Without OVERWRITE, an existing file is reported as downloaded without any network
        // request.
        if (!intent.getBooleanExtra("com.lantevel.ilir7band.extra.OVERWRITE", false) && file.exists()) {
            broadcast("com.lantevel.ilir7band.FileDownloader.broadcast.DOWNLOADED", url, path, autoplay, null);
            return;
        }
        // DOWNLOADING goes out before connecting, so it is sent even when the connection then
        // fails.
        broadcast("com.lantevel.ilir7band.FileDownloader.broadcast.DOWNLOADING", url, path, autoplay, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                String accept = intent.getStringExtra("com.lantevel.ilir7band.extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                InputStream in = connection.getInputStream();
                // For example "audio/mpeg; charset=x" gives "audio/mpeg"; a missing content type
                // becomes the text "null".
                String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lantevel.ilir7band.extra.UNACCEPTABLE_MIME_TYPES");
                // A refused type writes nothing to the path and leaves any existing file in place,
                // since the output stream is not yet open.
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                    in.close();
                    broadcast("com.lantevel.ilir7band.FileDownloader.broadcast.ERROR", url, path, autoplay, getString(R.string.download_refused_mime_type, url, mimeType));
                    return;
                }
                boolean cancelled = false;
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        // Checked after each write, so at most one more buffer is written after a
                        // cancel arrives.
                        cancelled = url.equals(cancelledUrl);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    // The file is deleted only after the finally above has closed both streams.
                    file.delete();
                    broadcast("com.lantevel.ilir7band.FileDownloader.broadcast.CANCELLED", url, path, autoplay, null);
                } else {
                    broadcast("com.lantevel.ilir7band.FileDownloader.broadcast.DOWNLOADED", url, path, autoplay, null);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, including a malformed url or an HTTP error status, deletes whatever
            // is at the path, even a file that OVERWRITE was meant to replace.
            file.delete();
            broadcast("com.lantevel.ilir7band.FileDownloader.broadcast.ERROR", url, path, autoplay, getString(R.string.unable_to_download, url));
        }
    }

    private void broadcast(String action, String url, String path, boolean autoplay, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", url);
        intent.putExtra("com.lantevel.ilir7band.extra.TO_PATH", path);
        intent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", autoplay);
        // Null except in ERROR broadcasts.
        intent.putExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
