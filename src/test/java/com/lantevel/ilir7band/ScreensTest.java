/*
 * Runs the same checks on every screen in Activity000.SCREENS, one test instance per position,
 * each screen opened by clicking that position in the launcher. A TrackServer serves tracks, the
 * shadow MediaPlayer reports a fixed duration for every source, and storage is mounted and
 * writable so downloads and ringtone files can be written. One test downloads a cacheable track
 * and checks it stays cached across reopening and a restart of the cache service under a new Host;
 * the other works the playback controls, context menu, share and up actions.
 */
package com.lantevel.ilir7band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Each playlist screen, opened from the launcher, does what a playlist screen does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        // Each parameter set is the position and the screen's simple name; the name only labels
        // the test through {1}, and the constructor ignores it.
        List<Object[]> screens = new ArrayList<Object[]>();
        for (int i = 0; i < Activity000.SCREENS.length; i++) {
            screens.add(new Object[]{i, Activity000.SCREENS[i].getSimpleName()});
        }
        return screens;
    }

    private final int position;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private TrackServer server;

    public ScreensTest(int position, String name) {
        this.position = position;
    }

    @Before
    public void setUp() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(120000, 0);
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = new TrackServer(app);
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Chooses the entry with the title in the track's context menu.
     */
    private void choose(Activity screen, View row, int title) {
        // Builds the row's real context menu, so the chosen item is one the screen itself
        // registered.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        MenuItem found = null;
        for (int i = 0; i < menu.size(); i++) {
            // Matches by displayed title; if several items match, the last one is chosen.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                found = menu.getItem(i);
            }
        }
        assertNotNull(screen.getString(title), found);
        screen.onContextItemSelected(found);
        // Idles the main looper so what the selection posted, such as a toast or dialog, has
        // happened before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen from the launcher.
     */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> open(Host host) throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        shadowOf(launcher.getListView()).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The class comes from SCREENS at the clicked position and is built with the intent the
        // launcher started.
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) Activity000.SCREENS[position], intent).setup();
        host.run();
        return controller;
    }

    /**
     * @return The first track that can be cached.
     */
    private static AudioItem remote(Activity screen) {
        // Returns null when no track is cacheable, and the download test then throws at
        // remote.title.
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) ((PlaylistAdapter) adapter).getItem(i);
            if (item.isCacheable()) {
                return item;
            }
        }
        return null;
    }

    private static String cacheState(Activity screen, AudioItem item) {
        View row = PlaybackTest.row(screen.getWindow().getDecorView(), item.title);
        return ((TextView) row.findViewById(R.id.track_row_cache_state)).getText().toString();
    }

    @Test
    public void keepsADownloadedTrackWhenOpenedAgainAndAfterTheCacheServiceRestarts() throws Exception {
        ActivityController<Activity> controller = open(host);
        AudioItem remote = remote(controller.get());
        choose(controller.get(), PlaybackTest.row(controller.get().getWindow().getDecorView(), remote.title), R.string.audio_context_menu_download);
        host.run();
        // The first screen is fully destroyed, so the second open starts a new activity that must
        // read the cached state.
        controller.pause().stop().destroy();
        host.run();

        controller = open(host);
        assertTrue(AudioCacheService.running.isCached(remote.uri));
        assertEquals("DOWNLOADED", cacheState(controller.get(), remote));
        controller.pause().stop().destroy();
        // The cache service is destroyed and a new Host brings up fresh services, so the
        // downloaded track must survive that restart.
        host.service(AudioCacheService.class).onDestroy();
        host.run();

        Host restarted = new Host();
        restarted.service(AudioService.class);
        restarted.service(AudioCacheService.class);
        controller = open(restarted);
        assertTrue(AudioCacheService.running.isCached(remote.uri));
        assertEquals("DOWNLOADED", cacheState(controller.get(), remote));
    }

    @Test
    public void playsSharesAndSetsTracksFromItsList() throws Exception {
        Activity screen = open(host).get();
        View decor = screen.getWindow().getDecorView();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Needs at least three tracks; the test moves between the first two.
        assertTrue(adapter.getItemCount() >= 3);
        AudioItem first = (AudioItem) adapter.getItem(0);
        AudioItem second = (AudioItem) adapter.getItem(1);
        AudioService service = host.service(AudioService.class);

        PlaybackTest.row(decor, first.title).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals(first.title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        screen.findViewById(R.id.pause).performClick();
        host.run();
        // After pause, next still moves playback to the second track, and prev back to the first.
        assertTrue(service.isPaused());
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(second.title, service.getNowPlayingText());
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals(first.title, service.getNowPlayingText());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        // The first press on repeat must show the repeat-current-song toast.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        View row = PlaybackTest.row(decor, first.title);
        choose(screen, row, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().length() > 0);
        info.dismiss();

        choose(screen, row, R.string.audio_context_menu_ringtone);
        host.run();
        // Choosing the ringtone entry must leave some default ringtone URI set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Home must start the launcher activity.
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
