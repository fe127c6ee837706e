/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService and a download
 * cache through a bound AudioCacheService. A playlist comes straight from resource arrays, or,
 * when it is expandable, from the Audio296513_PlaylistManager service, which loads, expands and
 * saves a JSON file and answers with broadcasts that PlaylistManagerReceiver handles. onStart
 * binds both services and registers four broadcast receivers, and onStop saves, unbinds and
 * unregisters them, so most methods check the service fields for null first. Shuffle and repeat
 * modes live in a shared preferences file and are pushed into both the activity's playlist and the
 * service's playlist. Ringtone, notification and alarm requests pass through write-settings and
 * storage permission prompts, with the request held in pendingRequestCode and pendingItemIndex
 * until the last answer arrives.
 */
package com.lantevel.ilir7band;

import android.Manifest.permission;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * Handles clicks on the transport buttons and the PlaylistAdapter callbacks for row taps and row
 * context menus; refreshList builds the adapter with this activity passed as those listeners.
 */
public class Audio296513 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Codes 1 to 3 serve both as permission request codes in requestStoragePermission and as the
     * cases in onRequestPermissionsResult, where each maps to one RingtoneManager type; code 50 is
     * used only for the system write-settings screen started with startActivityForResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog mechanism; any other id passed to
     * onCreateDialog goes to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each value is used as the group id of a context menu item while the item id carries the
     * track index, so onContextItemSelected switches on getGroupId and reads the index from
     * getItemId.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_SELECT = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE_FILE = 19;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000; sent to the playlist manager as MAX_AGE_MILLISECS
     * when a saved playlist is loaded, while onCreate sends 0 instead when track info state is
     * being restored.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    /**
     * Extra keys used on intents to AudioService and AudioCacheService and read back from their
     * broadcasts; the last two are also the keys under which shuffle and repeat modes are stored
     * in the shared preferences file.
     */
    private static final String EXTRA_TRACK_INDEX = "com.lantevel.ilir7band.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.lantevel.ilir7band.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.lantevel.ilir7band.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.lantevel.ilir7band.extra.AUTOPLAY";
    private static final String EXTRA_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String EXTRA_REPEAT_MODE = "REPEAT_MODE";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean sFirstLaunch = true;
    /**
     * Receivers are created and registered in onStart only while their field is null and are
     * unregistered and set back to null in onStop, so null here means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set in playerConnection.onServiceConnected and set to null only in onDestroy;
     * onServiceDisconnected and onStop clear serviceBound but keep this reference.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True between cacheConnection.onServiceConnected and either onServiceDisconnected or the
     * unbind in onStop; onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle; saved in instance state and compared with
     * R.string.no_track to decide whether a stop should blank the title.
     */
    private String statusText;
    private int swatchColor;

    /**
     * The activity's playlist, filled by onCreate for resource playlists or by
     * PlaylistManagerReceiver for managed ones; onServiceConnected may replace it with the
     * service's own instance so both share one object.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader playlistLoader;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Records that refresh progress should be shown once the refresh menu item exists;
     * showRefreshAction sets it when refreshMenuItem is still null, onCreateOptionsMenu acts on
     * it, and it survives rotation through instance state.
     */
    private boolean startProgress;
    /**
     * Whether the refresh menu item is kept; onCreate sets it from whether the playlist is
     * expandable, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;

    /**
     * View references looked up lazily; onStop clears titleView and seekBar, and playTrackAt
     * clears titleView, so the next use looks them up again and updateSeekBar then refreshes the
     * title from the service.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo.getId and the share paths pass it
     * to AppInfo.getName for the fallback text.
     */
    int appIconId = -1;

    /**
     * -1 in either field means no request is pending; together they carry a ringtone-type request
     * across the rationale dialog, the write-settings screen and the permission callback, and
     * every denial, cancel and completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes replace the shown text instead of
     * queueing a new toast for each.
     */
    private Toast toastView = null;

    /**
     * Created when the cache service connects and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Both are overwritten by applyToolbarColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the toolbar text color; the transport buttons use the
     * primary color and the off-state indicators the secondary.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog from the trackInfo strings below,
     * which showTrackInfo sets and onSaveInstanceState and onCreate carry across recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; the context menu sets it before showing
     * DIALOG_GETTING_TRACK_INFO, onPrepareDialog reads it to start the fetch, and
     * onSaveInstanceState stores it so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it may be read off the main thread; hasNewHtml compares a stream uri with
     * it, and it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    /**
     * onCreate sets it to false; when true, the next service connection or refreshList with a
     * bound service starts the first track.
     */
    private boolean pendingRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBinding stops onStart from calling bindService again while a bind is still in flight;
     * onStop clears both flags after unbinding, and playTrackAt sets serviceBinding when it binds
     * itself.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on the matching choice.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Toggled on every blinkHelper run to flash the elapsed-time text while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the body of
     * showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Builds share text as the title, then a parenthesised list of whichever of artist, album and
     * year are present, then the uri for shareable items, all wrapped in R.string.listening_to.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and a
     * shareable item adds a space and its uri.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // Null and empty both count as missing, so an empty artist neither adds text nor a
                // leading comma.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one field is present; the branches
                // keep the order artist, album, year and place a comma only between present
                // fields, e.g. album and year alone give "(Album, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // The uri is appended only in the titled branch; an untitled item already uses its
                // uri as the whole text below.
                if (audioItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // With no title the uri alone becomes the text, or an empty string when the uri is
                // also missing.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        }

        // Every path, including a null item, goes through this format string, so the result is the
        // formatted R.string.listening_to text even when the inner text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone-type flow: when storage write permission is already granted it
     * runs setAsMedia at once; otherwise it shows a rationale dialog or asks the system, and the
     * answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        // Stored before any branch so that the dialog callback, onRequestPermissionsResult and
        // onActivityResult can all read which request and which track are waiting.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale path: OK asks the system for the permission, while Cancel, any other
            // button and a dismissal by back or outside touch reset both pending fields so no
            // later callback acts on them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the field rather than the parameter because this
                                        // listener runs later, after the dialog is answered.
                                        ActivityCompat.requestPermissions(Audio296513.this,
                                                new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                    }
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio296513.this,
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: maps the request code to its RingtoneManager type; any
            // other code does nothing.
            switch (requestCode) {
                case REQUEST_RINGTONE: {
                    setAsMedia(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND: {
                    setAsMedia(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_SOUND: {
                    setAsMedia(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            // Cleared after the work ran so a later permission callback with the same code has no
            // index to act on.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the file name and a maximum
     * age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, which expands from resources in the second case.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296513.PlaylistManager.action.LOAD", null,
                this, Audio296513_PlaylistManager.class);

        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296513_playlist.json");
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Final step of a track-info fetch: clears the task and pending item right away so
     * onSaveInstanceState stops storing the item, then posts the dialog work to the main-thread
     * handler, where it removes the progress dialog, fills the trackInfo fields and shows the info
     * dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackInfo2.empty() is compared by identity, so only null or that exact
                    // instance takes the title-only branch.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Radio X" and song title "Tune" give "Radio X", a
                        // blank line, then "Tune"; an empty song title leaves just "Radio X".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    audioItem.title + nl + nl + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds the stream status block: online or offline, then current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each on
                        // its own line.
                        trackInfoShoutcast = ((trackInfo.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those rows for info shown by this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Starts the dialog at the top; onSaveInstanceState replaces this with the
                    // live scroll position if the activity is recreated.
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog fills the view only
                    // while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, saves the mode and shows the optional toast text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showText) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles the order each time, even when the mode was already
            // SHUFFLE.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is shuffled again only when there is no activity playlist or
                // when hasSameShuffle reports that its order differs from the activity's.
                if (playlist != null ? !servicePlaylist.hasSameShuffle(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Runs even when neither playlist exists, so the indicator always matches the chosen mode.
        updateShuffleIndicator(mode);

        // The shared file "com.lantevel.ilir7band.AudioActivity" holds both modes as enum names.
        // commit writes synchronously, so the next getShuffleModePref sees the new value.
        SharedPreferences preferences =
                getSharedPreferences("com.lantevel.ilir7band.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(EXTRA_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (showText != null && showText.length() > 0) {
            showToast(showText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon
     * in the primary color and ALL_TRACKS shows the plain icon in the primary color, so color
     * tells on from off and the icon tells one track from all tracks.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service first, then to the activity's playlist, then saves it
     * with commit so that the next getRepeatModePref, used by the repeat button to pick the
     * following mode, already sees it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences =
                getSharedPreferences("com.lantevel.ilir7band.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(EXTRA_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (showText != null && showText.length() > 0) {
            showToast(showText);
        }
    }

    /**
     * One listener handles both OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Shows exactly one of play and pause: pause only while the service is playing and holds this
     * activity's playlist, play in every other case; the button views are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml and false for null. Example: with
     * lastBadHtml still null every non-null uri returns true, so onPrepareDialog starts a metadata
     * fetch for each live stream.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone-type flow on devices that need it: explains why, then on OK opens
     * the system screen that lets this package change system settings; onActivityResult continues
     * with requestStoragePermission using the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.lantevel.ilir7band"));
                                startActivityForResult(intent,
                                        REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }


    /**
     * Null or empty text is ignored; the single Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toastView == null) {
                toastView = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toastView != null) {
                toastView.setText(text);
                toastView.show();
            }
        }
    }

    /**
     * Receives playlist manager broadcasts while the activity is started, between registration in
     * onStart and unregistration in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceBusy ends up true when the service is bound and either has no playlist or
                // holds one that isSamePlaylist matches with the activity's previous playlist, and
                // false when unbound or on another playlist; it is worked out before the playlist
                // field is replaced.
                boolean serviceBusy = false;
                if (audioService != null) {
                    serviceBusy = true;
                    if (audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSamePlaylist(playlist)) {
                        serviceBusy = false;
                    }
                }

                // Modes come from preferences so a reloaded playlist keeps the user's current
                // choices instead of the ones stored with it.
                Playlist.RepeatMode activityRepeatMode = getRepeatModePref();
                Playlist.ShuffleMode activityShuffleMode = getShuffleModePref();

                // The manager hands its result over through a static getter rather than through
                // the broadcast intent.
                Playlist newPlaylist = Audio296513_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = activityRepeatMode;
                    playlist.shuffleMode = activityShuffleMode;

                    // Gives the service the new playlist with its current track and playback state
                    // carried over when the service was on the same playlist.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // After a load the playlist is written back through the manager; the expanded
                    // path does not save here because expandPlaylist already asked the manager to
                    // save after expanding.
                    savePlaylist();

                    // For a service that was idle or on this playlist, the new playlist is set
                    // once more and the skip count reset.
                    if (serviceBusy) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist the elapsed time starts blinking
                    // again.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }

            } else if ("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is expanded from the resource
                // arrays; the manager later answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceBusy = false;
                if (audioService != null) {
                    serviceBusy = true;
                    if (audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().isSamePlaylist(playlist)) {
                        serviceBusy = false;
                    }
                }
                Playlist.RepeatMode activityRepeatMode = getRepeatModePref();
                Playlist.ShuffleMode activityShuffleMode = getShuffleModePref();

                Playlist newPlaylist = Audio296513_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = activityRepeatMode;
                    playlist.shuffleMode = activityShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    if (serviceBusy) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                }

                // Progress is hidden whether or not the manager produced a playlist.
                hideRefreshAction();
            } else if ("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING hides the
                // progress, and other statuses are ignored.
                String message = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                        }
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a reloaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();

                // When the service already holds an equal playlist, the index search is skipped
                // and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service that holds a different playlist is left untouched: returning here
                    // also skips handing the new playlist to the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when its playlist still has the item the
                    // service is playing at that index; otherwise the new playlist is searched for
                    // the playing item, first by item and then by its uri, and no playing item
                    // gives -1.
                    int matchIndex = servicePlaylist.getCurrentIndex();
                    if (matchIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(matchIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            matchIndex = newPlaylist.indexOf(currentItem);
                            if (matchIndex == -1) {
                                matchIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            matchIndex = -1;
                        }
                    }

                    // Only a valid index is applied, so a failed search leaves the new playlist's
                    // own current index in place.
                    if (newPlaylist.isValidIndex(matchIndex)) {
                        newPlaylist.setCurrentIndex(matchIndex);
                    }
                }

                // Copies the service's playback state so rows of the new playlist can show it.
                newPlaylist.playbackState = audioService.getState();
            }

            // Every setPlaylist call in this class is followed by skipCount = 0. Keep the two
            // together when adding calls.
            audioService.setPlaylist(newPlaylist);
            audioService.skipCount = 0;
        }
    }

    /**
     * On connect it takes the service object from the binder, refreshes the seek bar, restarts
     * blinking when paused, and then either gives the service this playlist or adopts the
     * service's matching playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder myBinder) {
            audioService = (AudioService) ((ServiceBinder) myBinder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one is given the activity's playlist.
                    if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                    } else {
                        // When both hold the same playlist the activity adopts the service's
                        // instance and points the adapter at it, so current index and shuffle
                        // order are shared; a service on another playlist is left alone.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                }

                // A refresh requested before the service connected starts the first track now.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are redrawn from preferences after the playlist may have been swapped
            // above.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect it switches the cache service to this screen's cache file before starting
     * CacheSyncTask, so the sync reads and updates entries in that file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder myBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) myBinder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("Audio296513_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio296513.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The loader reference is dropped when the cache service goes away.
            playlistLoader = null;
        }
    };

    /**
     * Each time Blinker runs this body it flips the elapsed-time view between visible and
     * invisible; stopBlink stops it and makes the view visible again.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {

        @Override
        public void run() {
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

    /**
     * Only the write-settings screen result is handled: if the permission is now held and a
     * request is pending, the flow continues with the storage permission step; otherwise both
     * pending fields are reset. The superclass still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop only send intents to the service; the new state comes back through
     * STATE_CHANGED broadcasts to AudioServiceReceiver, which updates the buttons.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed to the service on every press, so play
                    // always starts this screen's list at its current index, or at index 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;

                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, previous and next are sent to the
                // service; otherwise only the list's current index moves and the rows redraw
                // without starting playback, and with no playlist a toast is shown.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this,
                                    audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved preference rather than
                // on the playlist field.
                if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                    }
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track index set in
     * onCreateTrackContextMenu; an item id of -1 skips the switch. Every recognised group reports
     * the item handled even when its feature flag is off or nothing could be done, and only
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm choices share one chain: without write-settings
                // permission the settings screen comes first, then the storage permission, then
                // setAsMedia; with it the chain starts at the storage step, and before API 23
                // canWriteSettings is always true.
                case CONTEXT_MENU_SET_AS_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case CONTEXT_MENU_SET_AS_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
                        }
                    }
                    handled = true;
                    break;
                }
                // Only remembers the item and shows the progress dialog; the fetch itself starts
                // in onPrepareDialog for that dialog.
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.mediaType.isLiveStream();

                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    handled = true;
                    break;
                }
                // Shares the track text built by buildNowPlayingText, or the app name wrapped in
                // R.string.listening_to when that text is empty; the plain-text ACTION_SEND intent
                // is started without a chooser.
                case CONTEXT_MENU_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String trackLabel = buildNowPlayingText(trackItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel =
                                            getString(R.string.listening_to,
                                                    AppInfo.getName(this, appIconId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // SELECT and PLAY both start the chosen track through playTrackAt.
                case CONTEXT_MENU_SELECT: {
                    playTrackAt(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                case CONTEXT_MENU_PLAY: {
                    playTrackAt(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Acts only when the service is on this playlist and the index is
                        // its current track. Otherwise the request is dropped without a message.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(index)) {
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(index)) {
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;
                }
                // Reset rewinds a track: if it is the service's current track on this playlist the
                // service seeks to 0 and the cached progress for its uri is zeroed; otherwise only
                // the cached progress is zeroed, which needs the bound cache service. Rows redraw
                // only when something changed.
                case CONTEXT_MENU_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean serviceBusy = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(index)) {
                            serviceBusy = true;
                        }

                        if (serviceBusy) {
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }

                    handled = true;
                    break;
                }
                // Only cacheable, non-live items are downloaded. With the cache service bound it
                // is called directly; otherwise a DOWNLOAD intent starts the service with
                // EXTRA_AUTOPLAY true, and AudioCacheServiceReceiver plays the track when
                // DOWNLOADED or ALREADY_IN_CACHE arrives with that flag.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (trackItem.isCacheable() && !trackItem.mediaType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true);
                                } else {
                                    Intent intent =
                                            new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    startService(intent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                // Same as download-and-play but with the autoplay flag false in both the direct
                // call and the intent, so the finished download is not played.
                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (trackItem.isCacheable() && !trackItem.mediaType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, false);
                                } else {
                                    Intent intent =
                                            new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }

                    handled = true;
                    break;
                }
                // Deletes the cached file through the bound service or, when unbound, through a
                // DELETE intent carrying the uri.
                case CONTEXT_MENU_DELETE_FILE: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.lantevel.ilir7band.AudioCache.action.DELETE", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;
                }
                default: {
                }
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls and list, restores saved state, then picks the playlist source: a busy
     * manager is left to finish, an expandable playlist is loaded from its saved file, and a fixed
     * one is built right away from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio296513_activity_title);

        // The controls layout must be inflated from the stub before the button lookups below, or
        // findViewById would not find them.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id set in the inflated layout instead of giving the inflated
            // view a new one.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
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
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The icon id is looked up once and kept for the share fallback text.
        if (appIconId == -1) {
            appIconId = AppInfo.getId(this);
        }

        boolean needToGetInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch was under way or the info dialog was open; this is used below only to choose
            // a maximum age of 0 when loading.
            needToGetInfo = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // While the manager is still loading or expanding no new request is sent; a fresh start
        // still works out whether the refresh item is needed, and progress is shown when an
        // expansion is running.
        if (Audio296513_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio296513_track_types, R.array.Audio296513_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio296513_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable playlists are loaded from the saved file with a one-day maximum age, or 0
            // when track info state is being restored; fixed playlists are built here with
            // AUTOMATIC expansion and the saved modes, then shown.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio296513_track_types, R.array.Audio296513_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || needToGetInfo ? 0 : ONE_DAY_IN_MILLISECS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same path as in expandPlaylist, so both build the playlist under one folder.
                expander.path = "Audio296513/"+"playlist_778781_674900_296513";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio296513_track_files,
                        R.array.Audio296513_track_titles, R.array.Audio296513_track_descriptions, R.array.Audio296513_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModePref();
                resourceExpander.repeatMode = getRepeatModePref();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Keeps the display rotation at creation time.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two dialogs: the track info dialog clears showingTrackInfo on OK or cancel so it
     * is not restored later, and the progress dialog's cancel stops a running fetch and removes
     * itself; if no task exists, cancelling does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
            }
        }

        return dialog;
    }

    /**
     * Forces the share item into the action bar with its icon when shareVisible is set, and keeps
     * the refresh item only when needRefreshAction holds, expanding its action view at once if
     * showRefreshAction was called before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The fetch is cancelled so its result cannot arrive after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Shuffle items leave handled false, so after changing the mode they also reach the
     * superclass; repeat items act only when a playlist exists, and goto_current_track only shows
     * the no-current-track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded playlist arrives.
            savePlaylistState();
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text when it is prepared and that text
            // is not R.string.no_track, plus the item uri when shareable; otherwise the playlist's
            // current item; otherwise the app name.
            String trackLabel = "";

            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    trackLabel = getString(R.string.listening_to, trackTitle);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isShareable()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item2.uri;
                }
            } else if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    trackLabel = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (trackLabel.length() == 0) {
                trackLabel =
                        getString(R.string.listening_to, AppInfo.getName(this, appIconId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
            startActivity(intent);
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list's scroll position and the playlist's state every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * For the info dialog each section's heading, separator line and text are shown only when the
     * section's string is non-empty and hidden otherwise; the title falls back to
     * R.string.track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View text;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                text = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                text = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                text = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                text = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                text = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the restored scroll offset is applied after the new
                            // description text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Routes the fetch: a live stream whose uri passes hasNewHtml uses MetadataFetchTask,
            // a live stream that fails it shows empty info at once, a remote file uses
            // RemoteInfoTask, and an asset uses AssetInfoTask on a file descriptor; a missing
            // pending item posts TrackInfoErrorTask.
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null) {
                if (audioItem.mediaType.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        TrackInfoListener callback = new TrackInfoListener(this, audioItem);
                        trackInfoTask = new MetadataFetchTask(callback);
                        trackInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;

                    TrackMetadataListener callback = new TrackMetadataListener(this, audioItem);
                    if (!audioItem.isAsset()) {
                        trackInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String assetFilename = audioItem.uri;
                            String subFolder = playlist != null ? playlist.folder : null;
                            // Asset names are relative to the playlist folder; example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            if (subFolder != null && !"".equals(subFolder)) {
                                assetFilename = subFolder + "/" + assetFilename;
                            }

                            AssetFileDescriptor afd =
                                    getAssets().openFd(assetFilename);
                            trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoApplyTask(this, audioItem));
                            }
                        }
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus from the saved preferences each
     * time the menu is shown; an unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int specificId;
                Playlist.ShuffleMode mode = getShuffleModePref();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    specificId = R.id.shuffle_mode_off;
                } else {
                    specificId = R.id.shuffle_mode_on;
                }

                MenuItem specificItem = subMenu.findItem(specificId);
                if (specificItem != null) {
                    specificItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int specificId;
                Playlist.RepeatMode mode = getRepeatModePref();
                switch (mode) {
                    case ONE_TRACK: {
                        specificId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        specificId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        specificId = R.id.repeat_mode_off;
                    }
                }

                MenuItem specificItem = subMenu.findItem(specificId);
                if (specificItem != null) {
                    specificItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The callback carries no track index, so pendingItemIndex supplies it; each of the three
     * codes acts only when the first result is granted, and a denial does nothing. Both pending
     * fields are reset for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (!(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                } else {
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if (!(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                } else {
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if (!(grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                } else {
                    setAsMedia(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists on return to the screen: ads are refreshed and the manager's saved
     * status decides the next step, EXPANDED expands again, SAVED loads with a one-day maximum
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio296513_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_IN_MILLISECS);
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

    /**
     * Flags that the activity is being recreated with retained state; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the ones onCreate reads; the pending item is written only when
     * present, and the scroll offset only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgress);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the four receivers and refreshes the seek bar; each step is
     * guarded by its flag or null field so it is not repeated while still active.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so another onStart cannot bind again before
            // onServiceConnected sets serviceBound.
            serviceBinding = true;
            Intent intentService =
                    new Intent("com.lantevel.ilir7band.audio.action.START", null, this,
                            AudioService.class);
            intentService.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intentService, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.lantevel.ilir7band.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives playback state, position, title, track and error broadcasts from the audio
        // service.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.lantevel.ilir7band.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lantevel.ilir7band.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lantevel.ilir7band.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lantevel.ilir7band.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lantevel.ilir7band.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receives download status broadcasts; AudioCacheServiceReceiver redraws the list for each
        // and may start playback.
        if (cacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.lantevel.ilir7band.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        // Receives the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all receivers, drops cached view references
     * and collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio296513_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 leaves the controls background as it is; otherwise it is painted, and in both
     * cases the control colors are reapplied from the given text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int primaryTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] classNamesArray = res.getStringArray(R.array.activity_000_classes);
        return classNamesArray;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String typeName;
        typeName = "Audio";
        return typeName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296513_activity_title);
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs on a background thread and reconciles each playlist item's cache entry with the file
     * system and with the service's playback, reading the activity's fields directly; it returns
     * whether anything changed so onPostExecute can redraw the rows. The loop checks isCancelled
     * before each item because onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio296513 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // One setting turns on checking that done files still exist, the other turns on
                // downloading queued items early.
                boolean cacheEnabled = CacheSettings.isFileCheckEnabled();
                boolean earlyDownload = CacheSettings.isQueueDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service holds this playlist its current item marks the current row;
                    // otherwise AudioItem.empty() is used as the current item.
                    boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int last = activity.playlist.getCount();
                    for (int i = 0; !isCancelled() && i < last; ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            boolean remove = false;

                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            // A done entry stays done only when file checks are on and the file at
                            // getFilePath exists; with file checks off every done entry is marked
                            // not done. Example: a done track whose file was deleted is set back
                            // to not done and counted as a change.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.done) {
                                    if (cacheEnabled) {
                                        boolean validFile = false;

                                        if (activity.cacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                String path = activity.cacheService.getFilePath(uri);
                                                File file = new File(path);
                                                validFile = file.exists();
                                            }
                                        }

                                        if (!validFile) {
                                            remove = true;
                                        }
                                    } else {
                                        remove = true;
                                    }

                                    if (remove) {
                                        activity.cacheService.setDone(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // With early download on, queued cacheable non-live items start
                                // downloading without autoplay; a PLAYING or STREAMING entry that
                                // is not the service's current track on this playlist is set to
                                // STOPPED.
                                if (earlyDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!matches || !isCurrent) {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and left unchanged otherwise.
                            if (matches && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the done and file check runs; no playback
                    // states are touched.
                    int last = activity.playlist.getCount();
                    for (int i = 0; !isCancelled() && i < last; ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            boolean remove = false;
                            String uri = audioItem.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.done) {
                                    if (cacheEnabled) {
                                        boolean validFile = false;

                                        if (activity.cacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                String path = activity.cacheService.getFilePath(uri);
                                                File file = new File(path);
                                                validFile = file.exists();
                                            }
                                        }

                                        if (!validFile) {
                                            remove = true;
                                        }
                                    } else {
                                        remove = true;
                                    }

                                    if (remove) {
                                        activity.cacheService.setDone(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The list is redrawn only if something changed and the task was not cancelled.
            final Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Stores a playlist built with path, modes and class name but without the addTracks step used
     * in onCreate in the manager's static slot, then asks the manager to expand it from the
     * resource array ids in the intent and save afterwards; progress is shown until
     * PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296513.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio296513_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio296513/"+"playlist_778781_674900_296513";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.className = getClass().getName();
        Audio296513_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio296513_track_files);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio296513_track_titles);
        intent.putExtra(
                "com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio296513_track_descriptions);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio296513_track_types);

        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296513_playlist.json");
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll position, and when a refresh is pending starts the first track if
     * the service is stopped or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296513);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity and separate from the shared file that
            // holds the modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Enum valueOf either returns a constant or throws IllegalArgumentException for an unknown
     * name, so the fallback chain below runs only when getSharedPreferences returns null; a
     * missing key gives OFF.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.lantevel.ilir7band.AudioActivity", 0);
        if (preferences != null) {
            String name = preferences.getString(EXTRA_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same rules as getRepeatModePref: a missing key gives SEQUENTIAL, an unknown name throws, and
     * the fallbacks run only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences =
                getSharedPreferences("com.lantevel.ilir7band.AudioActivity", 0);
        if (preferences != null) {
            String name = preferences.getString(EXTRA_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state name and current index, which may be -1; commit writes them at once.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int itemIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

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
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * callers combine it with isPlaying when they need the playing case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 write-settings access must be granted by the user through the system settings
     * screen; earlier versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * PHONE_TYPE_NONE means no telephony, as on Wi-Fi-only tablets; without a TelephonyManager the
     * method answers true.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index; live streams are refused, and
     * so is a ringtone on a device without a phone. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the RingtoneManager type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setAsMedia(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                int matchIndex = -1;

                if (playlist.isValidIndex(itemIndex)) {
                    matchIndex = itemIndex;
                }
                if (matchIndex != -1) {
                    audioItem = playlist.getItem(matchIndex);
                }

                if (audioItem != null) {
                    if (audioItem.mediaType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getMediaTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getMediaTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getMediaTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return label;
    }

    /**
     * Both ringtone service actions are recognised but no action follows either.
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
     * Looks up the seek bar each call and enables it only while the service holds this playlist;
     * when prepared, max becomes the duration and the position and times are shown, with -1 shown
     * as "0:00". While playing, progressUpdater is posted and then reschedules itself every
     * second.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position =
                            audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration =
                            audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only a user drag seeks, and only while the service still holds this playlist;
                // the time text follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean isUser) {
                                if (isUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(i);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(i));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise startProgress records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgress = false;
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296513.PlaylistManager.action.SAVE", null, this,
                Audio296513_PlaylistManager.class);

        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296513_playlist.json");
        Audio296513_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Also records the text in statusText, which is saved in instance state and used to decide
     * whether a stop blanks the title.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * SHUFFLE only retints with the primary color and keeps the current drawable; SEQUENTIAL and
     * any other mode reset the shuffle icon and tint it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE: {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Shows the service position once a second; each run reposts itself only while the service is
     * playing, so the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position =
                        audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Ignores every broadcast unless the service holds this activity's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(action)) {

                    String stateText =
                            intent.getStringExtra("com.lantevel.ilir7band.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // The state extra holds a PlaybackState name; valueOf throws
                    // IllegalArgumentException for null or unknown text.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        case Playing: {
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        }
                        // Stopped resets the seek bar and elapsed time, shows play, ends the blink
                        // and blanks the title unless it already shows R.string.no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Paused shows play and starts blinking the elapsed time.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        }
                        // Preparing takes the title from the service, shows pause, ends the blink
                        // and resets the position to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        default: {
                        }
                    }

                    // Rows are redrawn after every state change so each row shows the current
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.lantevel.ilir7band.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int currentPosition =
                                intent.getIntExtra("com.lantevel.ilir7band.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty title becomes R.string.no_track; while the service is stopped a
                    // non-empty title is replaced by an empty one unless the shown text is already
                    // R.string.no_track.
                    String titleText =
                            intent.getStringExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT");
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                    setTrackTitle(titleText);
                } else if ("com.lantevel.ilir7band.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.lantevel.ilir7band.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title when present.
                    String titleText =
                            intent.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE");
                    if (titleText != null) {
                        setTrackTitle(titleText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A track downloaded for playing is played once it is in the cache. Every broadcast
            // redraws the list, which shows each track's cache state.
            String action = intent.getAction();
            if (("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && playlist != null) {
                playTrackAt(playlist.indexOf(intent.getStringExtra(EXTRA_FROM_URI)));
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing until the elapsed-time view has been looked up; once it has, it ends the blink
     * and leaves the view visible.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the current index, takes the item through the adapter and plays only when that item
     * exists and the service is bound; titleView is cleared so updateSeekBar refreshes the title,
     * and an unbound service is bound with the same play intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(index);
        }

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
            audioService.setPreserveState(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Each entry uses an action constant as its group id and the track index as its item id, which
     * onContextItemSelected relies on; an invalid index or no playlist gives an empty menu, and
     * the ringtone entry needs a phone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(CONTEXT_MENU_SET_AS_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // Remote files can be downloaded into the cache and deleted from it.
            if (item != null && item.isCacheable()) {
                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(CONTEXT_MENU_DELETE_FILE, index, 0, R.string.audio_context_menu_delete_download);
            }

        }
    }

    /**
     * With -1 the primary color comes from the toolbar theme, or stays unchanged when there is
     * none; otherwise the given text color is used. The secondary color starts equal to the
     * primary and is derived from the theme when one exists. Transport buttons and texts take the
     * primary color, the two indicators the secondary.
     */
    private void applyToolbarColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context colorStyle = ThemeUtils.getThemedContext(this, attr);
                primaryColor = ThemeUtils.getPrimaryColor(colorStyle);
            }
        } else {
            primaryColor = primaryTextColor;
        }

        secondaryColor = primaryColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context colorStyle = ThemeUtils.getThemedContext(this, attr);
            secondaryColor = ThemeUtils.getSecondaryColor(colorStyle, primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

}
