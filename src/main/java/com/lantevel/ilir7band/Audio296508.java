package com.lantevel.ilir7band;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity showing a playlist.
 */
public class Audio296508 extends AndromoActivity implements PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    int appTheme = -1;

    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Task which syncs the cache status of the playlist tracks.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track info dialog content and values.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * If track info is being shown.
     */
    boolean showingTrackInfo;

    /**
     * Item for which track info task is running.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Background task for running track info task in the background.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last detected bad HTML.
     */
    volatile String lastBad7Html;

    /**
     * True if this activity is retaining its non configuration instance.
     */
    private boolean retainingInstance;

    /**
     * Primary color for highlights and indicators.
     */
    private int primaryColor = -536870913;

    /**
     * Secondary color for de-emphasized highlights and indicators.
     */
    private int secondaryColor = -536870913;

    /**
     * Recycler view for the list of items.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Toolbar color, used as background of the music controls.
     */
    private int toolbarColor;

    /**
     * Checks whether parent activity exists.
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Menu item for refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Start progress animation as soon as action bar is ready.
     */
    private boolean startProgressWhenReady;

    /**
     * Flag to indicate if we need to show the action.
     */
    private boolean needRefreshAction;

    /**
     * Status text shown when playing.
     */
    private String statusText;

    /**
     * Playlist manager receiver for detecting playlist load and merge.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Audio cache service receiver for following the tracks' cache states.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Current playlist.
     */
    private Playlist playlist;

    /**
     * Cache loader, released when the cache service disconnects.
     */
    private CacheTask cacheLoader;

    /**
     * Flag for tracking if the cache service is bound.
     */
    private boolean cacheServiceBound;

    /**
     * True for expandable playlists.
     */
    private boolean playlistExpandable;

    /**
     * Audio cache service interface
     */
    private AudioCacheService audioCacheService;

    /**
     * Player type read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Audio service interface.
     */
    private AudioService audioService;

    /**
     * Audio service receiver for getting messages from the service.
     */
    private AudioServiceReceiver audioStateReceiver;

    /**
     * Flag to indicate the first track should be played once the playlist and service are ready.
     */
    private boolean refreshPending;

    /**
     * Receiver for intercepting intents sent by the service.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Track title view showing the name of the current track.
     */
    private TextView titleView;

    /**
     * Current time text view for showing the current time of the currently playing track.
     */
    private TextView currentTimeView;

    /**
     * Total time text view for showing the total duration of the currently playing track.
     */
    private TextView totalTimeView;

    /**
     * Seek bar.
     */
    private SeekBar seekBar;

    /**
     * Play button.
     */
    private ImageButton playButton;

    /**
     * Pause button.
     */
    private ImageButton pauseButton;

    /**
     * Flag for tracking if service is bound.
     */
    private boolean serviceBound = false;

    /**
     * Flag for tracking if service started.
     */
    private boolean serviceStarted = false;

    /**
     * Flag to track whether ringtone menu should be shown.
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Flag to track whether notification sound menu should be shown.
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Flag to track whether alarm menu should be shown.
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Flag to track whether share menu should be shown.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flag to track whether share action should be shown.
     */
    private boolean shareActionEnabled = true;

    /**
     * Default flag value.
     */
    private static boolean defaultFlag = true;

    /**
     * Toast for showing messages.
     */
    private android.widget.Toast toast = null;

    /**
     * Flag to track blinker state.
     */
    private boolean blinkVisible = false;

    /**
     * The rotation the device is in
     */
    private int displayRotation = -1;

    /**
     * Builds the "listening to" text for the given item.
     */
    private String describeNowPlaying(AudioItem item) {
        // Example: title "Intro", album "Live", artist "Band", no year gives "Intro (Live, Band)".
        // A shareable item then gets " " plus its uri appended. With no title, the uri or "" is
        // used alone.
        String result = "";
        if (item != null) {
            result = item.title;
            if (result == null || result.length() <= 0) {
                String uri = item.uri;
                if (uri == null || uri.length() <= 0) {
                    result = "";
                } else {
                    result = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.isShareable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string.
        return getString(R.string.listening_to, result);
    }

    /**
     * Checks for storage permission and sends the request.
     *
     * @param requestCode The permission request code.
     * @param ringtoneType The ringtone type.
     */
    private void checkStoragePermissionAndSet(int requestCode, int ringtoneType) {
        // The values are stored before any dialog or request so that the asynchronous callbacks
        // can finish the job. ringtoneType holds the track position taken from the context menu
        // item id, and saveToSoundType uses it as the playlist index. -1 in both fields means
        // nothing is pending.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request is made only after the user confirms
            // the dialog. The request code is read from pendingRequestCode at that moment.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button continues. The negative button, any other
                        // button and cancelling all clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio296508.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onConfirm, onCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already held, the sound is set at once. Codes other than 1, 2
            // and 3 set nothing but still clear the pending values.
            switch (requestCode) {
                case 1:
                    saveToSoundType(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveToSoundType(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveToSoundType(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings before setting a sound.
     *
     * @param requestCode The permission request code.
     * @param ringtoneType The ringtone type.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        // Opens the system screen where the user lets this package write settings. The answer
        // comes back through onActivityResult with request code 50, which then continues with the
        // storage permission check.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri must name this app so the screen opens for it.
                        intent.setData(Uri.parse("package:com.lantevel.ilir7band"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onConfirm, onCancel);
    }

    /**
     * Expand the playlist.
     */
    private void expandPlaylist() {
        // The expander is stored with the manager before the service starts. The service then
        // expands it from the resource arrays and saves it.
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296508.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio296508_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio296508/playlist_778781_674900_296508";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio296508_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296508_track_files);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296508_track_titles);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296508_track_descriptions);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296508_track_types);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296508_playlist.json");
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress runs until PLAYLIST_EXPANDED, or until an ERROR_EXPANDING broadcast hides
        // it.
        showRefreshAction();
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296508.PlaylistManager.action.SAVE", null, this, Audio296508_PlaylistManager.class);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296508_playlist.json");
        // The manager saves whatever playlist is set as current, so it is set before the service
        // is started.
        Audio296508_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the track list.
     */
    private void updateTrackList() {
        if (recyclerView != null) {
            // The adapter is created once. Later calls only swap its playlist, so the list keeps
            // the same adapter across reloads.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296508);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll position that saveListPosition wrote under "listIndex", or 0
            // when none was saved.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int position = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // Deferred auto-play. The first track starts only if the service is stopped, or paused
            // on a different playlist. The flag stays set until both the playlist and the service
            // exist, and onServiceConnected checks it too.
            if (refreshPending) {
                if (playlist != null && audioService != null) {
                    boolean merged = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !merged)) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Checks if settings may be written.
     *
     * @return True if they may.
     */
    private boolean canWriteSettings() {
        boolean writeNeeded = true;
        // Settings.System.canWrite exists from API 23. On earlier versions, writing settings is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            writeNeeded = android.provider.Settings.System.canWrite(this);
        }
        return writeNeeded;
    }

    /**
     * Checks whether this is a wifi only device.
     *
     * @return True if this is a wifi only device.
     */
    private boolean isWifiOnlyDevice() {
        boolean wifiOnly;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no phone radio. A missing telephony service counts
        // as a phone device.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Most likely this is a wifi-only device
            wifiOnly = true;
        } else {
            wifiOnly = false;
        }
        return wifiOnly;
    }

    /**
     * Save list position and state of the player so that it can be restored
     * later on.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, meaning no row is fully visible (for example in an empty list), is
            // stored as 0.
            int p = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (p == RecyclerView.NO_POSITION) {
                p = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // updateTrackList reads listIndex back. playerState and currentTrack are
                    // written alongside it. commit writes synchronously, before this method
                    // returns.
                    editor.putInt("listIndex", p);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Show the refresh action and start the animation.
     */
    private void showRefreshAction() {
        // If the menu is not built yet, the request is remembered, and onCreateOptionsMenu starts
        // the progress once the refresh item exists. The flag also survives a restart through the
        // saved state.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Get saved repeat mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Repeat and shuffle modes live in the shared preferences file
        // "com.lantevel.ilir7band.AudioActivity" under REPEAT_MODE and PLAYLIST_MODE.
        // setRepeatMode and setPlaylistMode write them. With nothing saved, the defaults are OFF
        // and SEQUENTIAL.
        SharedPreferences settings = getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get saved shuffle mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            // The same rule holds here: the stored string must be the name of a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shows a confirmation dialog.
     *
     * @param message The message of the dialog.
     * @param onConfirm The confirm listener.
     * @param onCancel The cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onConfirm);
        builder.setNegativeButton(android.R.string.cancel, onConfirm);
        builder.setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * Saves to selectedSoundType.
     */
    private void saveToSoundType(int index, int selectedSoundType) {
        // Setting a sound needs mounted external storage. Live streams cannot become sounds, and a
        // ringtone cannot be set on a device without a phone.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(selectedSoundType)), Toast.LENGTH_LONG).show();
                    } else if (!isWifiOnlyDevice() || selectedSoundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE", selectedSoundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(selectedSoundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the sound type name.
     */
    private String getSoundTypeName(int selectedSoundType) {
        String title;
        switch (selectedSoundType) {
            case RingtoneManager.TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;
            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + selectedSoundType);
        }
        return title;
    }

    /**
     * Update play and pause button visibility based on playlist playback state.
     *
     * @param serviceState Player state.
     */
    private void updatePlayPauseButtons(boolean serviceState) {
        // Pause shows only when the caller reports an active state and the service holds this
        // playlist. Play and pause are always shown opposite to each other.
        boolean active = serviceState && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates colors with the specified color scheme.
     *
     * @param color The primary color for text and other elements, or -1 for the theme's color.
     */
    private void applyThemeColors(int color) {
        // -1 takes the primary color from the toolbar theme. If there is no toolbar theme, the
        // current primaryColor is kept.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }
        // Secondary color falls back to the primary color unless the toolbar theme provides one.
        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    // Turning shuffle on only retints the icon that is already shown.
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates repeat indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Check if the service holds this activity's playlist.
     *
     * @return True if the player and the playlist are the same, otherwise False.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hide the refresh action and stop the animation.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a later menu build does not start the
        // progress again.
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar progress indicator with current player playback position
     * and makes sure the seek bar is enabled if there is a service.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    // Max and progress both come from the service in the same unit, so the bar
                    // shows position out of duration.
                    seekBar.setMax(duration);
                    // titleView is null after onStop or playTrackAt, so the title is refreshed
                    // once from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means there is no position, so the bar and the text go
                    // back to the start.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // seekRunnable reposts itself every 1000 ms while the service is playing and
                    // stops on its own otherwise.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user touches seek, and only while the service plays this playlist.
                        // Progress changes made by code are ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Makes sure to update pause/play buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a service, or while another playlist is playing, the bar cannot be
                // moved.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is applied to the service, the playlist, the indicator and the preferences, so
        // all of them agree the next time getSavedRepeatMode is read.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the playlist mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Choosing SHUFFLE reshuffles the activity's playlist every time, even if it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        // The service's playlist gets the same mode. It is reshuffled only when hasSameShuffle
        // reports a different order from the activity's playlist, or when the activity has no
        // playlist.
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameShuffle(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a toast message.
     */
    private void showToast(String message) {
        // One toast is reused, so quick toggles replace its text instead of queuing new toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the loaded playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. If the service already holds a playlist that is not
        // equal to the activity's current one, the hand-over happens only when that playlist is
        // the same playlist as newPlaylist; otherwise the method returns and the service keeps its
        // own list. If the service has no playlist, newPlaylist is passed on unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if the item at that index is the item
                    // the service reports as current. Otherwise the current item is looked up in
                    // newPlaylist, first as an item and then by its uri, and -1 means it was not
                    // found.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceTrack);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOf(serviceTrack.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The playback state is copied from the service whenever the service had a
                // playlist, including the equal-playlist case that skips the index lookup.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The skip counter is reset on every hand-over, as it is after every other setPlaylist
            // call in this class.
            audioService.skipCount = 0;
        }
    }

    /**
     * Checks whether the cached file for the given uri exists.
     */
    private boolean isCachedFilePresent(String uri) {
        // Returns false without the cache service or with an empty uri. Otherwise it checks that
        // the cached file exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. On return the flow goes
        // on to the storage check only if writing settings is now allowed and both pending values
        // are still set. Otherwise the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            case 2:
                // Dialog 2 is filled from the trackInfo fields every time it is shown. The artist,
                // album, year, shoutcast and description rows each hide their heading, line and
                // text together when the value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView a = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (a != null) {
                                // Scrolling is posted so that it runs after the new text is laid
                                // out, restoring trackInfoScrollY.
                                a.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        a.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Dialog 3 is the progress dialog shown while track info is fetched. Preparing it
                // starts the fetch, so each showDialog(3) starts a new task.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        // For live streams, metadata is fetched only when the uri differs from
                        // lastBad7Html. Otherwise empty info is shown at once.
                        if (isNewErrorHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio296508_StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        MetadataListener listener = new Audio296508_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                // Asset paths are taken relative to the playlist folder when a
                                // folder is set.
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    uri = path + "/" + uri;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio296508_ShowItemInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item there is nothing to fetch: the progress dialog is removed and
                    // the error shown.
                    handler.post(new Audio296508_TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                // Track info is no longer shown once OK is pressed.
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Track info counts as closed once OK or back is pressed, so it is not
                        // shown again after a restart.
                        showingTrackInfo = false;
                    }
                };

                trackInfoView = LayoutInflater.from(Audio296508.this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio296508.this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, buttonListener);
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the task and drops the pending item.
                        // removeDialog makes the next showDialog(3) build and prepare a fresh
                        // dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true after a restart that had track info on screen or still being fetched.
        boolean fetchInfo = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio296508_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id given in its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the theme id as not read yet.
        if (appTheme == -1) {
            appTheme = AppInfo.getId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                fetchInfo = true;
            } else {
                fetchInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play starts switched off in every new instance.
        refreshPending = false;
        // Loads the playlist.
        if (!Audio296508_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded by the manager service and arrive through
            // PlaylistManagerReceiver. Other playlists are built here from the resource arrays and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296508_track_types, R.array.Audio296508_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age handed to the manager. It is 86,400,000 ms (24 hours) normally, and
                // 0 when track info is being shown or fetched after a restart.
                long age = 0L;
                if (!showingTrackInfo && !fetchInfo) {
                    age = 86400000L;
                }
                loadPlaylistWithMaxAge(age);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio296508/playlist_778781_674900_296508";
                Playlist.PlaylistExpander loadedExpander = expander.addTracks(this, R.array.Audio296508_track_files, R.array.Audio296508_track_titles, R.array.Audio296508_track_descriptions, R.array.Audio296508_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getSavedShuffleMode();
                loadedExpander.repeatMode = getSavedRepeatMode();
                loadedExpander.className = getClass().getName();
                playlist = loadedExpander.build();
                updateTrackList();
            }
        } else {
            // While the manager is still loading, the refresh flags come from the saved state
            // after a restart. They are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio296508_track_types, R.array.Audio296508_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio296508_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initializes the ad manager.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remembers the current display rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply default color scheme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists. Without it refreshMenuItem
        // stays null, and showing or hiding the action only sets the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            // A running track info task is cancelled, and the service reference is dropped along
            // with the activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Every press hands the activity's playlist to the service and plays its
                    // current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    service.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", trackIndex);
                    service.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
                    startService(service);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this playlist, previous and next only move the
                // local cursor and redraw the list. Nothing starts playing.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Shuffle toggles between the two modes based on the saved mode, not on the
                // playlist's field.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // Item ids are track positions, set in onCreateTrackContextMenu. An id of -1 goes straight
        // to the superclass.
        if (itemId != -1) {
            // Groups 1 to 3 set ringtone, notification and alarm sounds. 4 shares, 6 shows track
            // info, 11 and 12 download to the cache with and without autoplay, 13 cancels a
            // download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds to the start and 19
            // deletes the cached file. Any other group goes to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Writing system settings is checked first. The break skips the settings
                        // request only when writing is already allowed.
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = describeNowPlaying(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appTheme));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.mediaType.isLiveStream();
                            // The item is handed over in pendingTrackInfoItem. Preparing dialog 3
                            // in onPrepareDialog starts the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise an intent starts the service with the same uri and
                            // autoplay flag.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // track is its current one.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the current track the player seeks to 0 and the cached position is
                        // reset. For any other track only the cached position is reset, which
                        // needs the cache service. The list is redrawn only if something was
                        // reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    shareText = describeNowPlaying(item2);
                }
                String prefix = shareText;
                if (prefix.length() == 0) {
                    prefix = getString(R.string.listening_to, AppInfo.getName(this, appTheme));
                }
                String fShareText = prefix;

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, fShareText);
                startActivity(intent);
                result = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItems = menu.findItem(R.id.shuffle_mode);
        if (shuffleItems != null) {
            SubMenu shuffleMenu = shuffleItems.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem checked;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checked = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checked = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItems = menu.findItem(R.id.repeat_mode);
        if (repeatItems != null) {
            SubMenu repeatMenu = repeatItems.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeOption;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeOption = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeOption = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatModeOption = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checked = repeatMenu.findItem(repeatModeOption);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1, 2 and 3 match the context menu groups and select ringtone,
            // notification and alarm. The track position is not part of the permission request, so
            // it is taken from pendingRingtoneType, stored when the request was made.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    saveToSoundType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    saveToSoundType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    saveToSoundType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every result, granted or not, so a later result
        // cannot reuse them.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, the manager's status is read again. EXPANDED
        // re-expands the playlist, SAVED reloads it with a 24 hour maximum age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio296508_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistWithMaxAge(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is true only from here until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch is running. onCreate uses its presence to
        // start the fetch again.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // These keys must match the ones read back in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // field keeps its last value.
        if (showingTrackInfo && trackInfoView != null) {
            final View a = trackInfoView.findViewById(R.id.scrollview);
            if (a != null) {
                trackInfoScrollY = a.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted prevents a second bind while the first one is still pending. onStop
        // resets both flags after unbinding.
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                Intent intent = new Intent("com.lantevel.ilir7band.audio.action.START", null, this, AudioService.class);
                // 0 is the same player type that play requests send.
                intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.lantevel.ilir7band.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field to null, so registration and unregistration stay paired.
        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.broadcast.STATE_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerReceiver(audioStateReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lantevel.ilir7band.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.lantevel.ilir7band.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheReceiver, cacheFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistLoaderFilter = new IntentFilter("com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoaderFilter.addAction("com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistLoaderFilter.addAction("com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistLoaderFilter.addAction("com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistLoaderFilter.addAction("com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.ERROR");
            playlistLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistLoaderFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio296508_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are cleared so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Receiver for intercepting intents sent by the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track downloaded for playing is played once it is in the cache. Every broadcast
            // redraws the list, which shows each track's cache state.
            String action = intent.getAction();
            if (("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false) && playlist != null) {
                playTrackAt(playlist.indexOf(intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI")));
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receiver for intercepting intents sent by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is judged against the playlist held before this broadcast replaces it.
                // A service with no playlist also counts, so it receives the new one below.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p = Audio296508_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The saved repeat and shuffle modes override whatever modes the loaded
                    // playlist carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }

                    updateSeekBar();
                    // If the service has this playlist paused, indicate that.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p = Audio296508_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Unlike the load branch this one does not save, because expandPlaylist
                    // already asks the manager to save after expanding.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                }
                // The refresh progress stops here or on ERROR_EXPANDING. These are the only places
                // in this receiver that stop it.
                hideRefreshAction();
            } else if ("com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not the name
                    // of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for intercepting intents sent by set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lantevel.ilir7band.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver for intercepting intents sent by the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every service broadcast is ignored unless the service holds this activity's
            // playlist, so playback of another list never changes these controls.
            if (isPlaylistPlaying()) {
                if ("com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.lantevel.ilir7band.extra.STATE");
                    intent.getIntExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
                    // valueOf needs the state extra to be a PlaybackState name. A missing extra
                    // throws NullPointerException, and an unknown name throws
                    // IllegalArgumentException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing counts as active, so the pause button shows before
                            // playback actually starts.
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared, unless it is unset or is already the
                            // "no track" text.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused makes the current time blink. The other handled states stop the
                        // blinker and leave the time visible.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the row indicators follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lantevel.ilir7band.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.lantevel.ilir7band.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes "no track". While the service is stopped, any other text
                    // is dropped unless the current status is unset or "no track".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            } else {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.lantevel.ilir7band.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.lantevel.ilir7band.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Service connection for binding the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                // A service with no tracks gets this playlist. A service holding the same playlist
                // is adopted instead, so the list shows the service's current index and state. A
                // different non-empty playlist is left alone.
                if (sp == null || sp.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    audioService.setPreserveState(false);
                } else {
                    if (playlist.isSamePlaylist(sp)) {
                        playlist = sp;
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                }
                // Pending auto-play starts here once both the playlist and the service exist.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Service connection for binding the cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Cast the IBinder and get the service instance.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Each activity keeps its cache entries in its own file, named after the activity.
            audioCacheService.switchCacheFile("Audio296508_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio296508.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Only the loader is dropped on disconnect. audioCacheService keeps its last value.
            cacheLoader = null;
        }
    };

    /**
     * Play track based on index.
     */
    private void playTrackAt(int index) {
        // The current index is set even if the adapter has no item there. Playback starts only for
        // an existing item, and only while the service is connected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.skipCount = 0;
                audioService.setPreserveState(false);
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", index);
                startService(service);
                // titleView is cleared so that updateSeekBar takes the new title from the service.
                titleView = null;
                // Bind if the service is not bound yet, otherwise update the seek bar.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Sets the current time text.
     *
     * @param text The current time text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the total time text.
     *
     * @param text The total time text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the track title for the currently playing track.
     *
     * @param title The track title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Returns the name of the event without any spaces or special characters.
     *
     * @return The name of the event.
     */
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Load the playlist with specified allowed maximum age in milliseconds.
     *
     * @param maxAge Maximum allowed age in milliseconds.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296508.PlaylistManager.action.LOAD", null, this, Audio296508_PlaylistManager.class);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296508_playlist.json");
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Show the track info dialog with prepared content.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // The task and the pending item are cleared first, so a restart does not refetch info that
        // has already arrived.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // Dialogs are swapped on the handler's thread, which is the thread that created the
        // activity.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String description = trackInfo.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + description;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The shoutcast text is five lines joined by the line separator: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so those rows stay hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Check if exception and HTML content should be logged as new error, or if it is likely
     * the same as the previous error.
     *
     * @param html  HTML content of the content causing the exception.
     * @return True if html is not null and differs from the previous HTML.
     */
    private boolean isNewErrorHtml(final String html) {
        // Returns true for any non-null html that differs from lastBad7Html, including when nothing
        // has been recorded yet.
        boolean result = false;
        if (html != null && !html.equals(lastBad7Html)) {
            result = true;
        }
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296508_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    /**
     * Returns the list of parent activities defined in resources.
     *
     * @return The list of parent activities defined in resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handle color changed.
     *
     * @param color The new toolbar color, or -1 if none.
     * @param primaryColor The primary color for text and other elements.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor) {
        // Sets the music controls background to the toolbar color.
        if (color != -1) {
            // -1 means there is no toolbar color, and the controls' background is left as it is.
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Runnables for blinker and seek bar position update.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // One tick of the position poll. It reposts itself only while playing, so pausing ends
            // the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private final Handler handler = new Handler();
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current time text. INVISIBLE keeps the text's space, so the
            // controls do not shift.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Gets called when user taps on a track title.
     *
     * @param position Index of the tapped track.
     */
    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the context menu for a track.
     *
     * @param menu The context menu.
     * @param position Index of the track.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item id is the track position, so onContextItemSelected knows which track was
        // chosen. The ringtone entry is offered only on devices with a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && !isWifiOnlyDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Remote files can be downloaded into the cache and deleted from it.
            if (item != null && item.isCacheable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Task for updating the cache status of tracks.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute. doInBackground reads the activity's fields from a background
         * thread.
         */
        Audio296508 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Nothing is done unless both a playlist and the cache service exist.
            boolean changesMade = false;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    if (activity.audioCacheService != null) {
                    }
                }
            } else {
                boolean checkDone = CacheSettings.isFileCheckEnabled();
                boolean downloadCurrent = CacheSettings.isQueueDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = AudioItem.empty();
                    if (playing) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    int trackCount = activity.playlist.getCount();
                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked before each track, so cancelling stops the loop
                        // partway through.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A finished entry loses its done flag unless file checking is on
                                // and the file is still present. With checking off, every done
                                // flag is cleared.
                                if (cacheItem.done && !(checkDone && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setDone(uri, false);
                                    changesMade = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when queued download is enabled
                                // and the track is cacheable and not a live stream.
                                if (downloadCurrent && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.mediaType.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Leftover PLAYING or STREAMING marks are reset to STOPPED,
                                    // except on the track the service is currently playing from
                                    // this playlist.
                                    if (playing) {
                                        if (current) {
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changesMade = true;
                                        }
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }
                            // The current track then gets STREAMING, PLAYING or PAUSED from the
                            // player. Any other player state leaves its mark unchanged.
                            if (playing) {
                                if (current) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changesMade = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changesMade = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changesMade = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the done flags are checked.
                    int trackCount = activity.playlist.getCount();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.done && !(checkDone && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setDone(uri, false);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changesMade);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changesMade = (Boolean) result;
            // The list is redrawn only when entries changed and the task was not cancelled.
            if (!isCancelled()) {
                if (changesMade) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }
}
