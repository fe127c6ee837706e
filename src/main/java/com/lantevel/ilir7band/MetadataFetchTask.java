/*
 * Fetches a stream server's status page in the background and hands the parsed status to a
 * listener on the main thread. doInBackground builds the page address from the stream uri, reads
 * the whole body and gives it to parse. When any step fails, doInBackground returns null and
 * records the reason in errorCode. onPostExecute relies on the uri and errorCode that
 * doInBackground stored on this same task instance. For a null result it calls onError first, then
 * onResolved with the empty status, so a listener always gets exactly one onResolved.
 */
package com.lantevel.ilir7band;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its Shoutcast server's status page, /7.html on the stream's
 * host and port. The page's body is one line of seven comma-separated fields: current listeners,
 * stream status, peak listeners, maximum listeners, unique listeners, bitrate and song title.
 * Executed with the stream's uri.
 */
class MetadataFetchTask extends TrackInfoTask<String, TrackInfo2> {

    /** The status page answered but holds no status line. */
    static final int ERROR_NO_STATUS = -1;
    /** The server could not be reached or read. */
    static final int ERROR_IO = -2;
    /** The server answered the status page with an HTTP error. */
    static final int ERROR_HTTP = -3;

    /**
     * Told on the main thread of the stream's status.
     */
    interface ResolveListener {

        /**
         * @param info The status, or TrackInfo2.empty() if it could not be had.
         */
        void onResolved(TrackInfo2 info);

        /**
         * Told before onResolved(TrackInfo2.empty()) when the status could not be had.
         *
         * @param uri  The stream's uri.
         * @param code ERROR_NO_STATUS, ERROR_IO or ERROR_HTTP.
         */
        default void onError(String uri, int code) {
        }
    }

    private final ResolveListener listener;
    /**
     * Stored by doInBackground so that onPostExecute can name the stream in onError.
     */
    private String uri;
    /**
     * Set only on a failed fetch and left at 0 after a success. onPostExecute reads it only when
     * the result is null.
     */
    private int errorCode;

    MetadataFetchTask(ResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A Shoutcast server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // A non-200 answer is not read at all; the finally block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Collects the whole body before decoding it, so a UTF-8 character split across
                // two reads is still decoded correctly.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                TrackInfo2 info = parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
                if (info == null) {
                    errorCode = ERROR_NO_STATUS;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_IO;
            return null;
        }
    }

    /**
     * @return The status in the page's body, or null if the body is not a status line.
     */
    private static TrackInfo2 parse(String page) {
        // The tags are stripped because the line comes wrapped in HTML. The limit of 7 keeps any
        // commas in the title inside the last field: "3,1,10,100,2,128,A, B" gives fields[6] = "A,
        // B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // If any count is not a number, an empty field for example, the whole page is treated
            // as having no status.
            return new TrackInfo2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            listener.onError(uri, errorCode);
            info = TrackInfo2.empty();
        }
        listener.onResolved(info);
    }
}
