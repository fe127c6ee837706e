/*
 * Exercises the track screen end to end on the Host. setUp makes every media source a two-minute
 * track that prepares at once and creates the audio and cache services. open() goes through the
 * launcher's first row, and after each click host.run() delivers the started intents so the
 * service state can be asserted. The tests cover play, pause, skip, seek and stop, playback
 * outliving the screen, saved shuffle and repeat modes, what happens at a track's end under each
 * repeat mode, caching and deleting a remote track, and the Up button.
 */
package com.lantevel.ilir7band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Host host = new Host();

    @Before
    public void setUp() {
        // The host's media player: every track lasts two minutes and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(120000, 0);
            }
        });
        // Creating both services first registers their binders before any screen tries to bind.
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
    }

    /**
     * Opens the first screen from the launcher.
     */
    static ActivityController<Audio296507> open(Host host) throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        shadowOf(launcher.getListView()).performItemClick(0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The started intent is replayed into a new controller, because Robolectric only records
        // the launcher's start and does not perform it.
        ActivityController<Audio296507> controller = Robolectric.buildActivity(Audio296507.class, intent).setup();
        // Delivers the intents the screen started on creation, so the service is ready before the
        // test clicks anything.
        host.run();
        return controller;
    }

    /**
     * @return The row showing the text.
     */
    static View row(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // The text sits two levels below the row, so its grandparent is the clickable row; the
            // search is depth-first and returns the first match, or null.
            return (View) view.getParent().getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String shownTitle(Audio296507 screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void listsTracksAndPlaysPausesSkipsAndStops() throws Exception {
        Audio296507 screen = open(host).get();
        AudioService service = host.service(AudioService.class);
        // Rows are found by their title text: track 0 is Morning, track 1 is Evening, and the last
        // index is 3.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        row(screen.getWindow().getDecorView(), "Morning").performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Morning", shownTitle(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Evening", shownTitle(screen));
        // Skipping back from Evening returns to Morning, which is checked through the service
        // rather than the screen.
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("Morning", service.getNowPlayingText());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in milliseconds, here the two minutes set in
        // setUp.
        assertEquals(120000, seekBar.getMax());
        // Calling the listener directly with fromUser true acts as a user drag; 60000 ms must
        // reach the service and show as 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        assertEquals(60000, service.getCurrentPosition());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void playbackSurvivesLeavingAndReenteringTheScreen() throws Exception {
        ActivityController<Audio296507> first = open(host);
        row(first.get().getWindow().getDecorView(), "Evening").performClick();
        host.run();
        // Pausing, stopping and destroying the screen must leave the service playing, and
        // reopening through the launcher binds to the same Host instance.
        first.pause().stop().destroy();

        Audio296507 again = open(host).get();
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals("Evening", shownTitle(again));
        assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreToggledAndSaved() throws Exception {
        Audio296507 screen = open(host).get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        // The second repeat click is the one that lands on repeating all songs, and the toast
        // shows the latest mode.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The modes are saved as strings in a private preference file, and the menu items below
        // overwrite them at once.
        android.content.SharedPreferences prefs = screen.getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    /**
     * Plays the track and lets it run to its end.
     */
    private void playToTheEnd(Audio296507 screen, int track) throws Exception {
        screen.onTrackClick(track);
        host.run();
        // Advancing the main looper by the two-minute length lets the player reach its end, and
        // the following run delivers whatever the completion started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        host.run();
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        Audio296507 screen = open(host).get();
        AudioService service = host.service(AudioService.class);
        playToTheEnd(screen, 0);
        // In the starting mode, the end of track 0 moves on to track 1, Evening.
        assertEquals("Evening", service.getNowPlayingText());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        playToTheEnd(screen, 1);
        // Repeating one song replays track 1 instead of advancing.
        assertEquals("Evening", service.getNowPlayingText());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        playToTheEnd(screen, 3);
        // Repeating all wraps from the last track, index 3, back to the first.
        assertEquals("Morning", service.getNowPlayingText());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        playToTheEnd(screen, 3);
        // With repeat off, the end of the last track stops playback.
        assertTrue(service.isStopped());
    }

    @Test
    public void aRemoteTrackIsCachedShownAndPlayedFromTheCache() throws Exception {
        final List<DataSource> played = new ArrayList<DataSource>();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                played.add(dataSource);
                return new ShadowMediaPlayer.MediaInfo(120000, 0);
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TrackServer server = new TrackServer(screenContext());
        try {
            Audio296507 screen = open(host).get();
            // The context menu item is built by hand and passed straight to the handler, so no
            // long press is needed.
            RoboMenuItem downloadAndPlay = new RoboMenuItem(2);
            downloadAndPlay.setGroupId(11);
            screen.onContextItemSelected(downloadAndPlay);
            host.run();

            // Cache entries are keyed by the track's URI on the local TrackServer.
            String uri = "http://localhost:8765/Audio296507/night.wav";
            File file = new File(AudioCacheService.running.getFilePath(uri));
            // The file lands in the app's external cache folder, which is available because the
            // storage state was set to mounted above.
            assertEquals(screen.getExternalCacheDir(), file.getParentFile());
            assertTrue(file.exists());
            TextView state = (TextView) row(screen.getWindow().getDecorView(), "Night").findViewById(R.id.track_row_cache_state);
            assertEquals("DOWNLOADED", state.getText().toString());
            assertEquals("Night", host.service(AudioService.class).getNowPlayingText());
            // The last source handed to the player must be the cached file path, not the remote
            // URI.
            assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));

            RoboMenuItem delete = new RoboMenuItem(2);
            delete.setGroupId(19);
            screen.onContextItemSelected(delete);
            host.run();
            // Deleting the item removes the cached file once the run has finished.
            assertTrue(!file.exists());
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop();
        }
    }

    private static Context screenContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        Audio296507 screen = open(host).get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up starts the launcher activity by its class name.
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
