/*
 * Robolectric tests that open the Track info dialog from a playlist screen's context menu and
 * check what it shows for a bundled asset, a WAV fetched over HTTP, a stream whose status page is
 * fetched, and the failure of each. setUp runs AsyncTask work inline and starts a local HttpServer
 * on a free port. Each test registers the responses it needs with serve, points one adapter item
 * at the server with served, then calls trackInfo, which selects the menu item, drains the main
 * looper and returns the latest dialog. The server is stopped after every test, so no context
 * carries over to the next.
 */
package com.lantevel.ilir7band;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Host host = new Host();
    private HttpServer server;
    private String base;
    private Audio296507 screen;

    @Before
    public void setUp() throws Exception {
        // With background work run on the calling thread, a dialog's loading finishes during the
        // looper idle in trackInfo instead of on a worker thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 makes the system pick a free port, so base is built from the port actually bound,
        // not from a fixed number.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
        screen = PlaybackTest.open(host).get();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Answers every request whose path starts with path, with the given status and a fixed-length
     * body; createContext throws if the same path is registered twice on one server.
     */
    private void serve(String path, int status, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * @return The screen's track at the position.
     */
    private static AudioItem track(Activity screen, int position) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /**
     * @return The track at the position, pointed at the test server.
     */
    private AudioItem served(int position, String path) {
        // Changes the uri of the adapter's own item, so the screen reads the server address when
        // the dialog opens; call it before trackInfo.
        AudioItem item = track(screen, position);
        item.uri = base + path;
        return item;
    }

    /**
     * Chooses Track info in the track's context menu and waits for the dialog it opens.
     */
    private static Dialog trackInfo(Activity screen, int position) {
        // The position goes in as the item id.
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        screen.onContextItemSelected(menuItem);
        // Runs the work posted to the main thread so the dialog is shown before getLatestDialog
        // reads it; without this the call may give an earlier dialog or null.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private Dialog trackInfo(int position) {
        return trackInfo(screen, position);
    }

    private static TextView view(Dialog dialog, int id) {
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void assetTrackShowsTheTagsOfItsFile() {
        Dialog dialog = trackInfo(0);
        assertEquals("Morning", view(dialog, R.id.title_text).getText().toString());
        assertEquals("Ilir Band", view(dialog, R.id.artist_text).getText().toString());
        assertEquals("First Light", view(dialog, R.id.album_text).getText().toString());
        assertEquals("2016", view(dialog, R.id.year_text).getText().toString());
        // An asset track keeps the stream status field hidden.
        assertEquals(View.GONE, view(dialog, R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void remoteTrackShowsTheTagsOfTheServedFile() throws Exception {
        // The served bytes come from evening.wav, but the test expects Night and 2017, so the
        // dialog reads the tags inside the file, not its name.
        InputStream in = screen.getAssets().open("Audio296507/playlist_778781_674900_296507/evening.wav");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        in.transferTo(file);
        serve("/night.wav", 200, file.toByteArray());
        served(2, "/night.wav");

        Dialog dialog = trackInfo(2);
        assertEquals("Night", view(dialog, R.id.title_text).getText().toString());
        assertEquals("Ilir Band", view(dialog, R.id.artist_text).getText().toString());
        assertEquals("2017", view(dialog, R.id.year_text).getText().toString());
    }

    @Test
    public void streamShowsTheStatusItsServerReports() {
        serve("/7.html", 200, "<html><body>12,1,40,100,9,128,Ilir Band - Dawn</body></html>".getBytes());
        served(3, "/live");

        Dialog dialog = trackInfo(3);
        // The dialog's lines are expected to be joined with the platform line separator, so the
        // expected text is built with the same one.
        String nl = System.getProperty("line.separator");
        // The title text is the track title, a blank line, then the song from the status page.
        assertEquals("Live" + nl + nl + "Ilir Band - Dawn", view(dialog, R.id.title_text).getText().toString());
        assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps",
                view(dialog, R.id.shoutcast_text).getText().toString());
        assertEquals(View.GONE, view(dialog, R.id.artist_text).getVisibility());
    }

    @Test
    public void streamWhoseServerFailsShowsOnlyTheTrack() {
        // A 404 status page leaves only the track title, with no song line and the status field
        // hidden.
        serve("/7.html", 404, "<html><body>Not found</body></html>".getBytes());
        served(3, "/live");

        Dialog dialog = trackInfo(3);
        assertEquals("Live", view(dialog, R.id.title_text).getText().toString());
        assertEquals(View.GONE, view(dialog, R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheErrorToast() throws Exception {
        Audio296521 other = Robolectric.buildActivity(Audio296521.class).setup().get();
        host.run();
        // missing.wav is a bare relative name that the test expects to fail to open, so no dialog
        // is checked, only the toast.
        track(other, 0).uri = "missing.wav";

        trackInfo(other, 0);
        assertEquals(other.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteTrackWhoseFileCannotBeReadShowsTheTrackWithBlankTags() throws Exception {
        Audio296515 other = Robolectric.buildActivity(Audio296515.class).setup().get();
        host.run();
        AudioItem item = track(other, 2);
        // No context is registered in this test, so the server answers /missing.wav with 404; the
        // dialog still opens, with the item's own title and empty tag fields.
        item.uri = base + "/missing.wav";

        Dialog dialog = trackInfo(other, 2);
        assertEquals(item.title, view(dialog, R.id.title_text).getText().toString());
        assertEquals("", view(dialog, R.id.artist_text).getText().toString());
        assertEquals("", view(dialog, R.id.year_text).getText().toString());
    }
}
