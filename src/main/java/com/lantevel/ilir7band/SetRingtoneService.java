/*
 * Handles one intent at a time on the IntentService worker thread, reading the item, its asset
 * folder and a RingtoneManager type from the extras. The type picks a display name, a public
 * folder and a media-store flag column; any other value is handled as a ringtone. Any exception
 * along the way swaps the success broadcast and message for the error ones. The toast is posted to
 * the main looper, so it is shown on the UI thread.
 */
package com.lantevel.ilir7band;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track (an asset under the
 * playlist folder, or a remote file) is added to the media store, copied to the public folder for
 * its RingtoneManager type and made the default sound of that type. RINGTONE_SET or ERROR is
 * broadcast afterwards, and a toast tells the user.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName;
        String directory;
        String isTypeColumn;
        // An unknown type takes the ringtone branch, but the raw type value is still passed to
        // setActualDefaultRingtoneUri.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                isTypeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                isTypeColumn = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                typeName = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                isTypeColumn = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        String action = "com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET";
        // Starts out assuming success; the catch replaces it if any step fails.
        String message = getString(R.string.sound_set, item.title, typeName);
        try {
            // Asset uris are relative to the playlist folder; anything else is downloaded.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the file extension; an unknown extension stores null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Flags the row so that it belongs to the chosen sound type.
            values.put(isTypeColumn, true);
            Uri uri;
            OutputStream out;
            // From API 29 the media store places the file itself. Earlier versions write the file
            // straight into the public folder and record its path in DATA.
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store places the file in the type's folder and gives a stream to fill.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder still does not exist, the FileOutputStream below throws and the
                // error branch runs.
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                // The file already exists, still empty, when its row is inserted; the copy below
                // fills it.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            try {
                // Copies in 8 KiB chunks until read returns -1. Both streams are closed even if
                // the copy fails.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // Reached only after a complete copy, so the default sound is set only to a file whose
            // copy finished without error.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            // Any exception, not only I/O ones, leads to the error broadcast and message.
            action = "com.lantevel.ilir7band.SetRingtoneService.ERROR";
            message = getString(R.string.unable_to_set_sound, item.title, typeName);
        }
        Intent result = new Intent(action);
        // Every category on an intent has to appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
        // Copied into a final local so the anonymous Runnable can capture it.
        final String text = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
