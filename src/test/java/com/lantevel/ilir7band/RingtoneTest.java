/*
 * Checks how a track becomes the ringtone, notification or alarm sound, either through the
 * Audio296507 screen's context menu, which starts SetRingtoneService, or by building the service's
 * intent by hand. The service runs synchronously on the test thread and the main looper is then
 * idled so its toast is delivered. Results are read back from RingtoneManager, the media store row
 * behind the default URI, the file written, the latest toast and the last broadcast; refusals are
 * checked by asserting that no service was started.
 */
package com.lantevel.ilir7band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String FOLDER = "Audio296507/playlist_778781_674900_296507";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @Before
    public void setUp() {
        // Storage is mounted and writable because the sound is written into a directory the tests
        // expect to be named DIRECTORY_RINGTONES or DIRECTORY_NOTIFICATIONS.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
    }

    /**
     * Chooses the sound item of the context menu group on the screen's track.
     */
    private static void choose(Audio296507 screen, int group, int track) {
        // The track's position goes in as the item id and the context menu group as the group id.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * Runs SetRingtoneService on the intent as the system would and delivers its toast.
     */
    private static void run(Intent intent) {
        // onHandleIntent is called directly, so the work is done when it returns; idling then runs
        // what the service posted to the main thread, such as its toast.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE", type);
        run(intent);
    }

    /**
     * @return The file the default sound of the type is, checked to be marked as that type in the media store.
     */
    private File defaultSound(int type, String isTypeColumn) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Reads the file path and the type flag from the media store row behind the default URI;
        // an empty cursor fails moveToFirst.
        Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, isTypeColumn}, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The flag must be exactly 1 for the row to count as that type.
        assertEquals(1, cursor.getInt(1));
        File file = new File(cursor.getString(0));
        cursor.close();
        return file;
    }

    private String lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // An empty list makes get(-1) throw, so a test expecting a broadcast fails if none was
        // sent.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        Audio296507 screen = PlaybackTest.open(host).get();
        choose(screen, 1, 0);
        // The screen only starts the service; running the started intent here completes the
        // change.
        run(shadowOf(app).getNextStartedService());

        File file = defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE);
        assertEquals(Environment.DIRECTORY_RINGTONES, file.getParentFile().getName());
        // Equal length to the asset means the whole file was copied.
        assertEquals(app.getAssets().openFd(FOLDER + "/morning.wav").getLength(), file.length());
        assertEquals("Morning is now your ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        Audio296507 screen = PlaybackTest.open(host).get();
        choose(screen, 1, 3);

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksForIt() throws Exception {
        // WRITE_SETTINGS is denied through AppOps before the screen opens, so choosing a ringtone
        // asks for it instead of starting the service.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio296507 screen = PlaybackTest.open(host).get();
        choose(screen, 1, 0);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void remoteTrackIsDownloadedAsTheNotificationSound() throws Exception {
        byte[] body = {'R', 'I', 'F', 'F', 1, 2, 3};
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/night.wav", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The service runs synchronously, so the download is finished before finally stops the
        // server, which happens even if set throws.
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/night.wav";
            set(new AudioItem(url, "Night", "", AudioItem.MediaType.FILE), RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop(0);
        }

        File file = defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION);
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, file.getParentFile().getName());
        // Seven bytes served, seven bytes written.
        assertEquals(body.length, file.length());
    }

    @Test
    public void missingTrackIsAnError() {
        set(new AudioItem("gone.wav", "Gone", "", AudioItem.MediaType.FILE), RingtoneManager.TYPE_ALARM);

        // A track that cannot be found leaves no default alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals("Unable to set Gone as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals("com.lantevel.ilir7band.SetRingtoneService.ERROR", lastBroadcast());
    }
}
