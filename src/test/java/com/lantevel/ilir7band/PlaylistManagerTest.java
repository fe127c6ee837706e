package com.lantevel.ilir7band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio296508's playlist holds an M3U entry on this machine, which its manager expands.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Host host = new Host();
    /**
     * Requests the playlist handler has received; it tells a fetch apart from a load of the saved
     * file, e.g. 1 after the first open, still 1 after the second, 2 after a refresh.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    /**
     * While set, the server holds its answer until it is counted down.
     */
    private volatile CountDownLatch hold;
    /**
     * While set, the server answers 404.
     */
    private volatile boolean missing;

    @Before
    public void setUp() throws IOException {
        // Port 8765 must match the absolute URL written into the served playlist; stopping the
        // server in tearDown lets the next test bind the same port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/Audio296508/playlist.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counted before any hold or 404, so a delayed or failed answer still shows up in
                // requests.
                requests.incrementAndGet();
                if (hold != null) {
                    try {
                        // Waits at most ten seconds, so a test that never counts down cannot hang
                        // the server thread; an interrupt becomes an IOException for the exchange.
                        hold.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                if (missing) {
                    // A length of -1 sends headers with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = "#EXTM3U\n#EXTINF:-1,Opening Night\none.wav\n#EXTINF:-1,Closing Night\nhttp://localhost:8765/Audio296508/two.wav\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Each call builds a new launcher and screen from launcher item 1, so calling it twice shows
     * whether the second start loads the saved playlist instead of fetching it.
     */
    private Audio296508 open() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        shadowOf(launcher.getListView()).performItemClick(1);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Audio296508 screen = Robolectric.buildActivity(Audio296508.class, intent).setup().get();
        host.run();
        return screen;
    }

    private static Playlist listed(Audio296508 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        Playlist playlist = Audio296508_PlaylistManager.getCurrentPlaylist();
        // Ties the adapter's row count to the manager's static current playlist, so each assertion
        // on the playlist also covers what is listed.
        assertEquals(playlist.getCount(), adapter.getItemCount());
        return playlist;
    }

    @Test
    public void expandsSavesAndLoadsTheSavedPlaylistOnTheNextStart() throws Exception {
        Audio296508 screen = open();
        Playlist playlist = listed(screen);
        // Four tracks after expansion, with the M3U's first entry at index 2.
        assertEquals(4, playlist.getCount());
        assertEquals("Opening Night", playlist.getItem(2).title);
        assertEquals("http://localhost:8765/Audio296508/one.wav", playlist.getItem(2).uri);
        assertEquals(PlaylistStatus.SAVED, Audio296508_PlaylistManager.readStatus(screen));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio296508_playlist.json").exists());
        assertEquals(1, requests.get());

        Audio296508 again = open();
        assertEquals(4, listed(again).getCount());
        assertEquals(1, requests.get());

        shadowOf(again).clickMenuItem(R.id.refresh);
        host.run();
        // Refresh goes to the server even though a saved playlist exists: the count rises to 2 and
        // the list keeps four tracks.
        assertEquals(2, requests.get());
        assertEquals(4, listed(again).getCount());
    }

    @Test
    public void failedRefreshKeepsTheListedAndSavedPlaylist() throws Exception {
        Audio296508 screen = open();
        // Only the refresh fails; the first open above already succeeded and saved the playlist.
        missing = true;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio296508_PlaylistManager.readStatus(screen));
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // A fresh open still lists four tracks, so the failed refresh left the saved file usable.
        assertEquals(4, listed(open()).getCount());

        // Clearing the flag shows that a failed refresh does not block a later one.
        missing = false;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio296508_PlaylistManager.readStatus(screen));
        assertEquals(4, listed(screen).getCount());
    }

    /**
     * @return A request to expand the manager's current playlist from the screen's arrays.
     */
    private static Intent expand() {
        Intent expand = new Intent("com.lantevel.ilir7band.Audio296508.PlaylistManager.action.EXPAND");
        expand.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296508_track_files);
        expand.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296508_track_titles);
        expand.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296508_track_descriptions);
        expand.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296508_track_types);
        return expand;
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // Set before the expansion so the server's answer waits until the test has sent the
        // cancel.
        hold = new CountDownLatch(1);
        final Audio296508_PlaylistManager manager = host.service(Audio296508_PlaylistManager.class);
        Audio296508_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio296508/playlist_778781_674900_296508", null).build());
        final Intent expand = expand();
        // onHandleIntent runs on its own thread because it blocks on the held answer; on the test
        // thread the cancel could only be sent after it returned.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.onHandleIntent(expand);
            }
        });
        worker.start();
        // Polls until the server has the request, so the cancel lands while the expansion waits
        // for its answer.
        while (requests.get() == 0) {
            Thread.sleep(10);
        }
        manager.onStartCommand(new Intent("com.lantevel.ilir7band.Audio296508.PlaylistManager.action.CANCEL"), 0, 1);
        // Releasing the answer only after the cancel fixes the order; counting down first could
        // let the expansion finish before the cancel is seen.
        hold.countDown();
        worker.join(10000);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio296508_PlaylistManager.readStatus(manager));
    }

    @Test
    public void cancelBeforeAnExpansionIsReportedOnceAsCancelled() throws Exception {
        Audio296508_PlaylistManager manager = host.service(Audio296508_PlaylistManager.class);
        Audio296508_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio296508/playlist_778781_674900_296508", null).build());
        manager.onStartCommand(new Intent("com.lantevel.ilir7band.Audio296508.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio296508_PlaylistManager.readStatus(manager));
        // No request reached the server: the expansion was cancelled before fetching anything.
        assertEquals(0, requests.get());
        int errors = 0;
        // Counts every ERROR broadcast the application sent; exactly one means the cancel is
        // reported, and only once.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.ERROR".equals(sent.getAction())) {
                errors++;
            }
        }
        assertEquals(1, errors);
    }

    @Test
    public void savedPlaylistThatCannotBeReadIsExpandedAgainWhenTheScreenOpens() throws Exception {
        Writer out = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio296508_playlist.json"));
        // A truncated JSON array, so the saved file exists but cannot be parsed.
        out.write("{\"tracks\": [");
        out.close();
        Intent load = new Intent("com.lantevel.ilir7band.Audio296508.PlaylistManager.action.LOAD");
        load.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296508_playlist.json");
        host.service(Audio296508_PlaylistManager.class).onHandleIntent(load);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio296508_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        // After the failed load, opening the screen still lists four tracks.
        assertEquals(4, listed(open()).getCount());
    }

    @Test
    public void playingTrackStaysCurrentWhenTheScreenIsOpenedAgain() throws Exception {
        // Every data source reports a 120000 ms duration and no preparation delay, so the shadow
        // MediaPlayer can prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(120000, 0);
            }
        });
        Audio296508 screen = open();
        PlaybackTest.row(screen.getWindow().getDecorView(), "Second").performClick();
        host.run();
        // The screen is finished while AudioService keeps the track, which the reopened screen
        // must show as current.
        screen.finish();

        Audio296508 again = open();
        assertEquals("Second", host.service(AudioService.class).getNowPlayingText());
        assertEquals("Second", ((TextView) again.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void rotatingWhileAnAssetTracksInfoIsFetchedKeepsTheScreen() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        shadowOf(launcher.getListView()).performItemClick(1);
        ActivityController<Audio296508> controller = Robolectric.buildActivity(Audio296508.class, shadowOf(launcher).getNextStartedActivity()).setup();
        host.run();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        controller.get().onContextItemSelected(trackInfo);
        controller.recreate();
        // The host shows the progress dialog again, as Android does for a dialog that was showing.
        Audio296508 rotated = controller.get();
        rotated.onPrepareDialog(3, rotated.onCreateDialog(3));
        host.run();
        // The recreated screen still lists four tracks once the pending work has run.
        assertEquals(4, listed(rotated).getCount());
    }
}
