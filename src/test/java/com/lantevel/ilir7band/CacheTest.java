/*
 * Drives AudioCacheService against a local HTTP server. setUp serves a small audio body and an
 * HTML page on a free port, and each test queues a download, runs the service intent the app
 * started, then checks the stored file, the item's state and the last broadcast. AsyncTasks run
 * inline, and runStartedService idles every non-main looper before the main one, so a download and
 * its broadcast have both finished when it returns. The last test saves the cache map under a
 * named file, destroys the service and reloads the map in a new instance.
 */
package com.lantevel.ilir7band;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The body the server returns for the track; the downloaded file is compared against it byte
     * for byte.
     */
    private static final byte[] TRACK = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, 1, 2, 3};

    private HttpServer server;
    private String trackUrl;
    private String pageUrl;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background tasks run synchronously, so their results are in place before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, and the URLs below read the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/track.mp3", "audio/mpeg", TRACK);
        serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.start();
        trackUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        pageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The exact length is sent, so the client receives a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * Runs the service the app started as the system would, waits for its worker and delivers
     * its broadcasts.
     */
    private static void runStartedService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Worker loopers are idled before the main one, so the broadcasts they post are delivered
        // by the final main-looper idle.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent lastBroadcast() {
        List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // At least one broadcast must have been sent, or the lookup throws.
        return intents.get(intents.size() - 1);
    }

    @Test
    public void downloadsARemoteTrackIntoTheCacheFolderAndDeletesIt() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertTrue(service.download(trackUrl, false, true));
        // Right after download the item is only queued; the transfer happens inside
        // runStartedService.
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(trackUrl));
        runStartedService();
        assertTrue(service.getItem(trackUrl).done);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(trackUrl));
        assertEquals("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED", lastBroadcast().getAction());
        File file = new File(service.getFilePath(trackUrl));
        assertEquals(service.getCacheDirPath(), file.getParent());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));

        assertTrue(service.deleteCachedFile(trackUrl));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(trackUrl));
        assertEquals("com.lantevel.ilir7band.AudioCache.broadcast.DELETED", lastBroadcast().getAction());
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The HTML page is requested as if it were a track; its text/html content type must make
        // the download fail, with an error message naming that type and no file left behind.
        service.download(pageUrl, false, false);
        runStartedService();
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(pageUrl));
        assertFalse(new File(service.getFilePath(pageUrl)).exists());
        Intent error = lastBroadcast();
        assertEquals("com.lantevel.ilir7band.AudioCache.broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void savesTheCacheMapAndLoadsItBackAfterARestart() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().switchCacheFile("CacheTest_cache.dat");
        runStartedService();
        controller.get().download(trackUrl, false, false);
        runStartedService();
        String path = controller.get().getFilePath(trackUrl);
        // Destroying the service leaves a started service intent behind, which runStartedService
        // handles before the second instance reads the same cache file.
        controller.destroy();
        runStartedService();

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // A fresh instance does not see the entry until it switches to the saved cache file.
        assertFalse(service.isCached(trackUrl));
        service.switchCacheFile("CacheTest_cache.dat");
        runStartedService();
        assertTrue(service.isCached(trackUrl));
        assertEquals(path, service.getFilePath(trackUrl));
    }
}
