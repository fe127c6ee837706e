package com.lantevel.ilir7band;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

/**
 * This machine's server for the screens' remote entries (http://localhost:8765/...): an M3U
 * playlist for each .m3u path, and a WAV file for any other path.
 */
class TrackServer {

    private final HttpServer server;

    TrackServer(Context context) throws IOException {
        InputStream in = context.getAssets().open("Audio296507/playlist_778781_674900_296507/evening.wav");
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream; the loop stops on any count below 1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            wav.write(buffer, 0, n);
        }
        in.close();
        final byte[] track = wav.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the path is checked, so a query string cannot turn a playlist request into
                // a WAV one.
                boolean list = exchange.getRequestURI().getPath().endsWith(".m3u");
                // The playlist holds one entry, titled Encore with length -1, naming encore.wav by
                // a relative name.
                byte[] body = list ? "#EXTINF:-1,Encore\nencore.wav\n".getBytes("UTF-8") : track;
                exchange.getResponseHeaders().set("Content-Type", list ? "audio/x-mpegurl" : "audio/x-wav");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    void stop() {
        server.stop(0);
    }
}
