/*
 * Drives a screen that lists the tracks of one playlist and controls their playback through a
 * bound AudioService, while a bound AudioCacheService records each track's download state. The
 * playlist is built straight from string-array resources or, when it is expandable, obtained from
 * Audio296510_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers with
 * broadcasts caught by PlaylistManagerReceiver; each new playlist is then reconciled with the one
 * the audio service holds. onStart binds both services and registers four receivers, and onStop
 * saves the playlist, unbinds and unregisters, so the service fields may be null at many points.
 * Shuffle and repeat modes live in a shared preferences file and are copied onto the activity's
 * and the service's playlists. Track details are shown through a progress dialog whose preparation
 * starts an asynchronous metadata lookup that later opens the details dialog.
 */
package com.lantevel.ilir7band;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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
 * Displays an audio playlist with playback controls. Tracks can be played, shared, cached,
 * and set as a ringtone, notification sound or alarm sound.
 */
public class Audio296510 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    //-MEMBER VARIABLES------------------------------------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog: 2 is the track details dialog and 3 the cancellable progress dialog whose
     * preparation starts the metadata lookup.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three sound kinds are this class's own codes, not RingtoneManager constants; they are
     * stored in permissionRequestCode, used as the request code for requestPermissions, and
     * matched in onRequestPermissionsResult, where each becomes the matching RingtoneManager type
     * for setAsSound.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult compares against it before checking canWriteSettings again. It differs from
     * the values 1 to 3 used for runtime permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. loadPlaylist hands it to the playlist manager
     * as the maximum age of the saved playlist; onCreate passes 0 instead while track details are
     * shown or being fetched, and onRestart passes this value after a SAVED status.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity in the process;
     * isParentReachable delegates to it with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls footer; it keeps its default of 0 until a swatch color other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is not found, saved
     * under "StatusText" and shown again in onCreate, and AudioServiceReceiver compares it with
     * the no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set back to null only in onDestroy; it stays
     * null until the first bind completes, which is why callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service taken from its binder; while it is null, the context menu's download and
     * delete entries start AudioCacheService with DOWNLOAD or DELETE intents instead of calling
     * it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Started each time the cache service connects, then cancelled and dropped in onStop, so its
     * loop, which checks isCancelled on every track, stops once the screen is stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the details dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details dialog, saved across recreation and reapplied after
     * the description is set; it is reset to 0 whenever new details are shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the details dialog's contents. They are filled by setShoutcastInfo
     * for live streams or by the tag callback in onPrepareDialog, written to the instance state
     * bundle and read back in onCreate, and onPrepareDialog hides the heading, divider and text of
     * each one that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set when the details entry is chosen, read by
     * onPrepareDialog, cleared when a result arrives or the lookup is cancelled, and saved as a
     * parcelable so a lookup interrupted by recreation starts again.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata lookup, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; null means no lookup is running and a new one may start.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a stream whose metadata could not be read; isNewHtml compares against it so the
     * lookup is skipped for that URI. It is saved under "LastBad7Html", and being volatile, a
     * write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list needs the playlist manager; it decides whether onStop saves the
     * playlist and onRestart reloads it, and it is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist setup starts playback from track 0 and
     * then clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change, and cleared in onPause.
     */
    private boolean configChangeRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item from the options menu, or null while the menu does not exist or the
     * Refresh item was removed; showRefreshItem and hideRefreshItem expand and collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * acts on it once refreshMenuItem is found, and it is saved so the progress survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the Refresh item stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog is open; its OK button and cancel listener clear it, and
     * onCreate uses it to load the saved playlist regardless of age.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It is built from resources, replaced by the playlist
     * manager's result, or swapped for the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader cacheLoader;

    /**
     * Views are found lazily with findViewById and cached; onStop sets seekBar and trackTitleView
     * back to null, and playTrack clears trackTitleView so the next setupSeekBar refreshes the
     * title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Theme id for AppInfo lookups; -1 means not yet read, and onCreate fills it once.
     */
    int themeId = -1;
    /**
     * permissionRequestCode and pendingTrackIndex carry the chosen sound kind and track position
     * through the permission dialogs and the write-settings screen; -1 means nothing is pending,
     * and both go back to -1 when a request is declined, cancelled or completed.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused toast, so a new mode message replaces the text of the one on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors replaces both this and inactiveColor with values
     * from the toolbar theme or swatch.
     */
    private int activeColor = 0xDFFFFFFF; // Color used to indicate an active button.
    private int inactiveColor = 0xDFFFFFFF; // Color used to indicate an inactive button.
    /**
     * serviceBindPending keeps onStart and playTrack from binding again while a bind is in flight;
     * onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Whether the next blinker tick shows the current time; each tick applies it and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper; lookup results use it to touch dialogs from the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Binding callbacks for AudioService. On connect the activity adopts the service's playlist or
     * gives the service its own, so both agree, then refreshes the seek bar, blinking and mode
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service from the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound before setupSeekBar, which needs audioService to decide whether to
            // enable the bar.
            serviceBound = true;
            setupSeekBar();
            isSeekBarLogEnabled();

            // Show a paused track as paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused player makes the current time blink, the same cue the Paused broadcast
                // gives.
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // A service playlist with tracks takes precedence; an empty or absent one is
                // replaced by the activity's playlist in the else branch.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {

                    // If the playlist has actually changed, use the service's list.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes the activity and the service share
                        // one Playlist object, so later index and mode changes made through either
                        // are seen by both. setPreserveState receives false because
                        // isCacheStatusEnabled returns false.
                        playlist = servicePlaylist;
                        audioService.skipCount = 0;
                        audioService.setPreserveState(isCacheStatusEnabled());
                        isCacheStatusEnabled();

                        // Update the data displayed inside the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter is created in setupPlaylistView, so it is null if that has
                        // not run yet.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it the current one.
                    audioService.setPlaylist(playlist);
                    // skipCount is reset whenever the service receives a playlist from this
                    // screen.
                    audioService.skipCount = 0;
                    audioService.setPreserveState(isCacheStatusEnabled());
                }
                isCacheStatusEnabled();

                // Start the playlist from the beginning if a refresh is pending.
                if (refreshPending) {
                    // playTrack(0) also hands the playlist to the service again and sends the play
                    // intent.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences, whatever modes the adopted
            // playlist carries.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Binding callbacks for AudioCacheService. Each connection selects this screen's cache file
     * and then starts a CacheSyncTask, which needs audioCacheService, so the field is assigned
     * first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service from the binder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Initialize the cache.
            audioCacheService.switchCacheFile("Audio296510_cache.dat");
            isCacheStatusEnabled();
            // The task reads the activity's fields through its activity reference, which must be
            // set before execute; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio296510.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheLoader is dropped with the binding; audioCacheService itself keeps its
            // reference.
            cacheLoader = null;
            isCacheStatusEnabled();
        }

    };

    /** Toggles the visibility of the current time while playback is paused. */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // startBlinking and stopBlinking start and stop the Blinker; stopBlinking also forces
            // the view visible, so stopping on an invisible tick does not leave the time hidden.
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

    /** Updates the seek bar and current time once a second while playing. */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service for its position and reposts itself 1000 ms later only while the
            // service reports playing, so the loop ends by itself after a pause or stop;
            // setupSeekBar starts it. A position of -1 is passed to the bar as is while the text
            // shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    isSeekBarLogEnabled();
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title plus any album, artist and year in parentheses,
     * joined by commas, then the URI for shareable items, all wrapped in the listening_to string.
     * For title "Song", no album, artist "Band" and year "1999" the inner text is "Song (Band,
     * 1999)". Without a title the URI alone is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String titleText;
        if (item != null) {
            titleText = item.title;
            if (titleText != null && titleText.length() > 0) {

                // Get any or all of the metadata info.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                // Indicate what kind of data we have.
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // If we have any of the extra info, add it.
                if (hasAlbum || hasArtist || hasYear) {
                    // With all three present the result is "Song (Album, Band, 1999)"; with only a
                    // year it is "Song (1999)".
                    String metaTagInfo = titleText + " (";
                    if (hasAlbum) {
                        metaTagInfo += album;
                        if (hasArtist) {
                            metaTagInfo += ", " + artist;
                        }
                        if (hasYear) {
                            metaTagInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        metaTagInfo += artist;
                        if (hasYear) {
                            metaTagInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        metaTagInfo += year;
                    }
                    metaTagInfo += ")";
                    titleText = metaTagInfo;
                }

                // Append the URI for remote items.
                if (item.isShareable()) {
                    // The title is non-empty on this path, so the space always separates it from
                    // the URI.
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
            } // end if (titleText nonblank)
            else {
                // If we don't have a title, but we do have a URI, show it instead.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    titleText = item.uri;
                } else {
                    // An item with neither title nor URI, like a null item, gives listening_to
                    // with an empty argument.
                    titleText = "";
                }
            }
        } // end if (item != null)
        else {
            titleText = "";
        }
        return getString(R.string.listening_to, titleText);
    } // end method getNowPlayingText()

    /**
     * Performs the sound change once WRITE_EXTERNAL_STORAGE is granted. The type and track are
     * stored first so the permission callback and dialog listeners can resume the same request; if
     * already granted, setAsSound runs at once and the pending state is cleared, otherwise the
     * user sees a rationale dialog or the system prompt, whose answer arrives in
     * onRequestPermissionsResult.
     */
    private void handleStoragePermission(final int type, final int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(Audio296510.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Types outside 1 to 3 fall to the default branch and change nothing.
            switch (type) {
                case RINGTONE_TYPE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_TYPE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_TYPE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // A rationale is shown when the user has declined before; its OK button issues the
            // same request that the else branch sends directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio296510.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode, still holding the type, becomes the
                                // request code, so onRequestPermissionsResult picks the sound kind
                                // from it.
                                ActivityCompat.requestPermissions(Audio296510.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the pending request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // The type is the request code, matched by the switch in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio296510.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist, unless it is older than the given age.
     */
    private void loadPlaylist(long maxAge) {
        // Starts Audio296510_PlaylistManager with a LOAD action for the playlist JSON file.
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
        // for it; the second one starts expandPlaylist.
        Intent intent = new Intent(
                "com.lantevel.ilir7band.Audio296510.PlaylistManager.action.LOAD",
                null, this, Audio296510_PlaylistManager.class);
        intent.putExtra(
                "com.lantevel.ilir7band.PlaylistManager.extra.FILENAME",
                "Audio296510_playlist.json");
        intent.putExtra(
                "com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /** Stores the title and stream details to be shown in the track info dialog. */
    private void setShoutcastInfo(AudioItem item, TrackInfo2 info) {
        // Fills the dialog fields for a live stream. Real stream info, meaning not null and not
        // the object returned by TrackInfo2.empty(), adds the current song under the station title
        // and a five-line status block; otherwise only the title is kept and the status block is
        // empty. Album, artist and year are cleared either way, so values from an earlier file
        // track never show.
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: station title "Radio" and song "Tune" give "Radio", an empty line, then
                // "Tune"; the doubled separator makes the empty line.
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Lines in order: online or offline (online is any nonzero value), current and unique
            // listeners, peak listeners, maximum listeners, bitrate; each number is boxed to fill
            // its format string.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a stream lookup. The task and pending track are cleared at once so another lookup
     * may start and a save does not restart this one; the dialog switch is posted to handler so
     * removeDialog and showDialog run on the main thread even when the result arrives from a task
     * callback.
     */
    void showTrackInfo(final AudioItem metaSrc, final TrackInfo2 info) {
        // Indicate that lookup is done, so a new one can be performed.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Clean up the progress dialog box.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setShoutcastInfo(metaSrc, info);
                    // A new result opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(metaSrc.uri);
                }
            });
        }
    } // end method showTrackInfo()

    /**
     * Recolors the shuffle button for a mode: SEQUENTIAL and any other value restore the shuffle
     * icon with the inactive tint, while SHUFFLE keeps the current icon and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode in three places: the activity's playlist, the service's playlist, and
     * the shared preferences that getShuffleMode reads back. The indicator is redrawn and an
     * optional toast shown; a null or empty message shows none, which the options menu relies on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Set the mode on the current playlist, if possible.
        if (playlist != null) {
            // Shuffling happens only on switching to SHUFFLE; switching back to SEQUENTIAL only
            // changes the mode field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Then, set the mode on the playlist of the audio service, if possible.
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            // The service's playlist may be a different object from the activity's, so its mode is
            // set as well.
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Do not shuffle again if it has the same order as the playlist shuffled above.
                if (playlist == null || !audioServicePlaylist.hasSameShuffle(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // Update the UI to show the shuffle icon appropriate for the new mode.
        updateShuffleIndicator(shuffleMode);

        // Store the setting in shared preferences.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
        // The file "com.lantevel.ilir7band.AudioActivity" also holds the repeat setting; the mode
        // is stored as its enum name and turned back into a value with valueOf.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }

        // Finally, display a toast message informing the user of the change, if appropriate.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    } // end method setPlaylistMode()

    /**
     * Shows the repeat mode: OFF uses the repeat icon with the inactive tint, ONE_TRACK the
     * repeat-one icon with the active tint, ALL_TRACKS the repeat icon with the active tint; any
     * other value looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, stores it under
     * REPEAT_MODE in the shared preferences file, then redraws the indicator and shows the
     * optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Set the repeat mode on the audio service, if available.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Store the repeat mode in the current playlist, if available.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI.
        updateRepeatIndicator(repeatMode);

        // Store the setting in shared preferences.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Finally, display a toast message informing the user of the change, if appropriate.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    } // end method setRepeatMode()

    /**
     * Builds an OK/Cancel alert. Both buttons share clickListener, which tells them apart by its
     * which argument; cancelListener is told when the dialog is left by Back or by touching
     * outside, without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog.Builder messageBuilder = builder.setMessage(message);
        AlertDialog.Builder buttonBuilder = messageBuilder.setPositiveButton(android.R.string.ok, clickListener);
        AlertDialog.Builder negativeButtonBuilder = buttonBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        AlertDialog.Builder cancelListenerBuilder = negativeButtonBuilder.setOnCancelListener(cancelListener);
        AlertDialog alertDialog = cancelListenerBuilder.create();
        alertDialog.show();
    }

    /**
     * The pause button replaces the play button only when the caller says playing and the
     * service's playlist is the one on this screen; otherwise play is shown, so playback of
     * another playlist never shows as playing here. Button references are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isPlaybackLogEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the file at the cache
     * service's path for that URI exists. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /** Returns true unless the URI is the one for which metadata previously could not be read. */
    private boolean isNewHtml(String uri) {
        // A null URI counts as not new, so no lookup starts for it; any other URI is new unless it
        // equals lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Delegates to TimeFormatter, the same formatter setupSeekBar calls directly.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Handles the WRITE_SETTINGS grant that setting system sounds needs: records the pending
     * request, then asks for confirmation; OK opens the system screen for this package, and
     * onActivityResult resumes with handleStoragePermission if the grant was given.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen show this app's entry
                        // directly.
                        intent.setData(Uri.parse("package:com.lantevel.ilir7band"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        showConfirmDialog(message, clickListener, cancelListener);
    } // end method requestWriteSettingsPermission()

    /** Hands the given playlist to the audio service, keeping its current track if possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist. If the service holds no
        // playlist, it simply receives the new one. Otherwise the new playlist is handed over only
        // when the service's playlist equals the activity's playlist or is the same playlist as
        // the new one, and in the second case the service's current track is carried over. Either
        // way the new playlist first takes the service's playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // PlaylistManagerReceiver assigns the playlist field before calling, so playlist
                // and newPlaylist are the same object there and this compares the service's list
                // with the incoming one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the track that the service is playing in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Example: index 3, but the playing item sits at 5 in the
                    // new list; it is looked up as an object, then by its URI, giving 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service, so the new object reports the
                // service's current state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.skipCount = 0;
        }
    }

    /**
     * Creates the toast once with empty text and afterwards only changes its text, so rapid
     * messages reuse one toast; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isSeekBarLogEnabled() {
        return false;
    }

    /**
     * Computes the active and inactive tints and applies them to the controls. -1 asks for the
     * toolbar theme's primary color, leaving the previous active color when there is no toolbar
     * theme; any other value is used directly. The inactive tint starts equal to the active one
     * and becomes the theme's secondary color, derived from the active tint, when a toolbar theme
     * exists. Shuffle and repeat are tinted inactive here; their indicator methods apply the
     * active tint for active modes.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    } // end method applyThemeColors()

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream and, for ringtones only, the device has a phone; the
     * first failed check shows a long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type; its RINGTONE_SET and ERROR broadcasts are
     * registered for SetRingtoneReceiver in onStart.
     */
    private void setAsSound(final int trackIndex, final int type) {

        // Make sure external storage is available and we have a playlist and an item to use.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {

                    // A live stream cannot be used as a sound.
                    if (!audioItem.mediaType.isLiveStream()) {

                        // Ringtones can only be set on devices with a phone.
                        if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {

                            // Start a service to perform the task.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            // Reached only for TYPE_RINGTONE on a device whose TelephonyManager
                            // reports no phone type.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    } // end method setAsSound()

    /**
     * Looks up the total time view once and caches it; without the view the call changes nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingLogEnabled() {
        return true;
    }

    /**
     * Makes index the current track and, when the adapter has an item there and the service is
     * known, replaces the service's playlist with this one and sends a play intent naming the
     * index. Without a service only the playlist index changes. If not currently bound, a bind is
     * started; otherwise the seek bar is set up at once.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            // Set the current track index.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // Replace the service's playlist with the current one.
            audioService.setPlaylist(playlist);

            // Start from the beginning of the track.
            audioService.skipCount = 0;
            audioService.setPreserveState(false);

            // Start playback for the selected track.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes setupSeekBar fetch the new now-playing text,
            // since it sets the title only when this reference is null.
            trackTitleView = null;

            // Make sure it is bound.
            if (!serviceBound) {
                // The play intent doubles as the bind intent; the pending flag keeps onStart from
                // binding a second time before onServiceConnected runs.
                serviceBindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    } // end method playTrack()

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Constant false, so every setPreserveState call that passes its value passes false.
     */
    private static boolean isCacheStatusEnabled() {
        return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass RingtoneManager constants, not this class's
     * codes 1 to 3.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is updated even without the view, so the saved state and the receivers see the
     * latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Tells the playlist manager to download the playlist and update it.
     */
    private void expandPlaylist() {
        // Builds a description of the playlist (asset path, automatic expansion, the stored
        // shuffle and repeat modes, this class name) and stores it as the manager's current
        // playlist, then starts the EXPAND service with the resource array ids of track files,
        // titles, descriptions and types plus the JSON file to save to afterwards.
        // PLAYLIST_EXPANDED, or an ERROR broadcast with status ERROR_EXPANDING, collapses the
        // refresh item again.
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296510.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio296510_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio296510/playlist_778781_674900_296510";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // The static setter runs before startService, so the description is in place before the
        // expand request is sent.
        Audio296510_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio296510_track_files);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio296510_track_titles);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio296510_track_descriptions);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio296510_track_types);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME",
                "Audio296510_playlist.json");
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the animated Refresh icon.
        showRefreshItem();
    } // end method expandPlaylist()

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the row saved by
     * saveListPosition (0 when none), and, when a refresh is pending, may start the new playlist
     * from its first track.
     */
    private void setupPlaylistView() {
        if (recyclerView != null) {
            // Create an adapter, or update it if it already exists.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio296510));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the remembered position.
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int savedListIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedListIndex);
                }
            }

            // If a refresh is pending, start playing the new playlist.
            if (refreshPending && playlist != null && audioService != null) {
                boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java precedence groups this as stopped OR (paused AND another playlist):
                // playback restarts at track 0 when the service is stopped or paused on a
                // different playlist, but not when it is playing or paused on this one.
                if (audioService.isStopped() || audioService.isPaused() && !servicePlaying) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    } // end method setupPlaylistView()

    /**
     * Reads the repeat mode stored by setRepeatMode, defaulting to OFF. Since getString is given a
     * default and valueOf never returns null, the playlist and service fallbacks run only when
     * getSharedPreferences returns null; an unrecognized stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // First, see whether the default can be set from shared preferences.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
    } // end method getRepeatMode()

    /**
     * Same scheme as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // First, see whether the default can be set from shared preferences.
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences
                    .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
    } // end method getShuffleMode()

    /** Saves the list position and playlist state for later restoration. */
    private void saveListPosition() {
        // Saves, in this activity's own preferences (getPreferences, not the shared mode file),
        // the first fully visible row, or 0 when none is fully visible, plus the playlist's
        // playback state name and current index. setupPlaylistView scrolls back to the saved row.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True when the service is known and holds the same playlist as this screen; previous, next,
     * seeking and AudioServiceReceiver use it to choose between commanding the service and acting
     * only on this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before API 23 (M) WRITE_SETTINGS is granted at install time, so there is nothing to
        // check at run time and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio296510.this);
        } else {
            result = true;
        }
        return result;
    }

    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            // Forced visible so a stop during an invisible tick still shows the time.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; otherwise any phone type other than NONE
        // does. This gates the ringtone entry and setAsSound.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshItem() {
        // With the menu built, the refresh item's action view is expanded at once; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet, so start it once it is created.
            startProgressWhenReady = true;
        }
    }

    void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu, so a later menu creation does not restart the progress.
        startProgressWhenReady = false;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks up the bar afresh on each call. It is enabled only while this screen's playlist is the
     * service's; a prepared player supplies the maximum, position, total time and, if the title
     * view is not cached, the title, and a playing one starts the once-a-second updater. The
     * listener reacts only to user drags, seeking only for this playlist but updating the time
     * text either way.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the duration as the service reports it, the same scale as the
                    // positions it returns and the progress passed to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // Publishes the current playlist through the manager's static setter, then asks it to SAVE
        // to the JSON file; onStop calls this unless the manager is already saving or expanding.
        Intent intent = new Intent(
                "com.lantevel.ilir7band.Audio296510.PlaylistManager.action.SAVE",
                null, this, Audio296510_PlaylistManager.class);
        intent.putExtra(
                "com.lantevel.ilir7band.PlaylistManager.extra.FILENAME",
                "Audio296510_playlist.json");
        Audio296510_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Both indicators are drawn from the stored preferences, not from the playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative positions are skipped; any other tap starts that track at once.
        if (index >= 0) {

            // Start playing immediately.
            playTrack(index);

            // Track the event for analytics.
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Context menu items use the group id for the action and the item id for the track
        // position, which onContextItemSelected decodes. Groups: 6 details, 1 ringtone, 2
        // notification sound, 3 alarm sound, 4 share, and for cacheable tracks 11 download and
        // play, 12 download, 13 cancel download, 19 delete download. An invalid position leaves
        // the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Without an item the header falls back to a generic title and no details entry is
                // added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only where isCellularPhone lets setAsSound set a
            // ringtone.
            if (ringtoneMenuEnabled && isCellularPhone()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296510_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes treated as this screen's parents, read from the
        // activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared static checker for the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is handled here. If the grant is now present and a
        // request is pending, the flow continues into the storage permission step; if not, the
        // pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Routes the music control buttons by view id. Play, pause and stop go to the service as
        // intents; previous and next command the service only when it plays this playlist,
        // otherwise they move the local cursor and redraw the list; shuffle toggles and repeat
        // cycles through its three modes.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this screen's playlist to the service, replacing whatever
                    // list it held, and starts at the playlist's current index, or 0 without a
                    // playlist; PLAYER_TYPE is sent as 0.
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
                    startService(intent);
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moving the local cursor changes only which row is current; no playback
                    // starts.
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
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
                // Reads the stored mode rather than the playlist's, so the toggle follows what the
                // indicator shows.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycle: OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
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
        // Decodes the context menu: the item id is the track position and the group id the action.
        // Groups 1 to 4 and 6 match onCreateTrackContextMenu, 11 to 13 and 19 act on the cache, 14
        // and 15 play, 16 pauses, 17 stops and 18 rewinds; other groups and an item id of -1 go to
        // super.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The write-settings grant is obtained first, then the storage permission,
                        // and setAsSound runs only after both.
                        if (canWriteSettings()) {
                            handleStoragePermission(RINGTONE_TYPE, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(NOTIFICATION_SOUND_TYPE, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_TYPE, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(ALARM_SOUND_TYPE, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_TYPE, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                String shareText = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getName(this, themeId))
                                        : nowPlayingText;
                                // Sends plain text to any app handling ACTION_SEND.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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
                            // Recording the item before showDialog matters: onPrepareDialog reads
                            // pendingTrack to start the lookup, and with none it just removes the
                            // progress dialog.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Bound service: called directly with autoplay true, matching the
                                // AUTOPLAY extra of the fallback intent; AudioCacheServiceReceiver
                                // plays the track when the DOWNLOADED or ALREADY_IN_CACHE
                                // broadcast carries that flag.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // Unbound: the DOWNLOAD intent starts the cache service and
                                // carries the URI and the autoplay flag as extras.
                                Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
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
                                // Same as group 11 without autoplay, so the download only fills
                                // the cache.
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; there is no intent fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the chosen track.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause here and stop in group 17 act only when the chosen row is the current
                    // track of the playlist the service plays.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewinds a track: the current one seeks to 0 and has its cache progress
                    // reset; another track only has its cache progress reset, which needs the
                    // cache service. The list is redrawn only after a change.
                    if (audioService != null && playlist != null) {
                        boolean changed;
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
                            } else {
                                Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group case reaches this line; the default case has already returned.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: inflate the controls, wire buttons and list, restore saved dialog and
        // refresh state, then obtain the playlist from resources or through the playlist manager,
        // and finally volume stream, ads, rotation and tints. Restoring must come before loading
        // because showingTrackInfo and pendingTrack decide the maximum age passed to loadPlaylist.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio296510_activity_title);

        // Inflate the music controls.
        ViewStub stubImport = (ViewStub) findViewById(R.id.music_controls);
        if (stubImport != null) {
            stubImport.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the music_controls layout on the inflated view
            // instead of replacing it.
            stubImport.setInflatedId(ViewStub.NO_ID);

            // If inflation failed, hide the ViewStub.
            if (stubImport.inflate() == null) {
                stubImport.setVisibility(View.GONE);
            }
        }

        // Attach click listeners to the playback buttons.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without null checks elsewhere, so the layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getId(this);
        }

        boolean showTrackInfo;
        if (savedInstanceState != null) {
            // showingTrackInfo is restored from the bundle, and showTrackInfo also turns true when
            // a lookup was interrupted; either one makes the load ignore the playlist's age.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Track info may still have been loading when the activity was destroyed.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown again before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        refreshPending = false;

        // Load the playlist, unless the playlist manager is already working on it.
        if (!Audio296510_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays; a list that is not
            // expandable is built at once from resources, while an expandable one is loaded from
            // the saved JSON and arrives later through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296510_track_types,
                    R.array.Audio296510_track_files);

            if (playlistExpandable) {

                // Show Refresh button and load the saved playlist. If track info is being
                // shown, use the saved playlist regardless of its age.
                needRefreshAction = true;
                // The maximum age is one day for a normal start and 0 while the details dialog is
                // shown or its lookup was interrupted.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {

                // Build the playlist from the local resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio296510/playlist_778781_674900_296510";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio296510_track_files, R.array.Audio296510_track_titles,
                        R.array.Audio296510_track_descriptions, R.array.Audio296510_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                // Built from the four resource arrays with the stored modes, so the list can be
                // shown immediately.
                playlist = resourceExpander.build();

                setupPlaylistView();
            }
        } else {

            // While the manager is already busy, expandability is recomputed only on a fresh
            // start; after recreation the saved values stand. No load is requested; the receiver
            // registered in onStart handles the running job's broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio296510_track_types, R.array.Audio296510_track_files);
            }

            // An expansion in progress shows refresh progress, deferred until the menu exists if
            // needed.
            if (Audio296510_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Control volume using music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of screen rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's colors; onToolbarSwatchReady may later
        // pass swatch colors.
        applyThemeColors(-1);
    } // end method onCreate()

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. The details dialog's content view is kept in
        // trackInfoView for onPrepareDialog, and its OK button and cancel both clear
        // showingTrackInfo. The progress dialog's cancel stops a running lookup and removes the
        // dialog.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent because the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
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
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:

                // Show a progress dialog box that can be cancelled.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no lookup running, cancelling only closes the dialog and
                        // pendingTrack keeps its value.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // Removing, not just dismissing, discards the managed instance so the
                            // next showDialog creates it again.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    } // end method onCreateDialog()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the audio options menu, pins Share to the action bar with its icon or removes
        // it, and keeps or removes the Refresh item; a refresh requested before the menu existed
        // starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Get a reference to the refresh item for later use.
        if (needRefreshAction) {
            // If the menu has no such item, refreshMenuItem stays null and showRefreshItem keeps
            // deferring.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // end method onCreateOptionsMenu()

    @Override
    protected void onDestroy() {
        // Cancels any lookup with interruption and drops the service reference; bindings and
        // receivers are handled in onStop.
        super.onDestroy();

        // If track info was still loading, terminate it now.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options menu handling. Refresh saves the list position before expanding so
        // setupPlaylistView can scroll back afterwards; the repeat items need a playlist; the
        // shuffle items set the mode and still return false, so super.onOptionsItemSelected also
        // sees them; Share builds text from the service when it has prepared a track, else from
        // the playlist's current item.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                // Track the event for analytics.
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The service's text is skipped when it equals the no_track placeholder,
                    // leaving only the URI or the app-name fallback.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem src = audioService.getCurrentItem();
                    if (src != null && src.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + src.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Playback is stopped, so share the current playlist item.
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to share, the text names the app through AppInfo.getName.
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, themeId))
                        : nowPlayingText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        } // end switch
        return handled || super.onOptionsItemSelected(item);
    } // end method onOptionsItemSelected()

    @Override
    protected void onPause() {
        // Saving on every pause keeps the list position, playback state and current index up to
        // date for the next setupPlaylistView.
        super.onPause();

        // Remember which entry is at the top of the list.
        saveListPosition();

        // See related call in onRetainCustomNonConfigurationInstance().
        configChangeRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the dialogs each time they are shown. The details dialog copies the trackInfo
        // strings into its views, hiding heading, divider and text for empty values; the progress
        // dialog starts the right lookup for pendingTrack. Results arrive through callbacks that
        // post back to handler.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Without an inflated view, or once the dialog was closed, nothing is filled.
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title text.
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        // A missing title shows the track_has_no_title text instead of an empty
                        // line.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Display heading and line above artist, only if it is applicable.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                // Each of the five sections from here on follows one pattern: a non-empty string
                // shows its heading, divider and text; otherwise all three are hidden.
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Display heading and line above album, only if it is applicable.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Display heading and line above year, only if it is applicable.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Display heading and line above shoutcast, only if it is applicable.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Display heading and line above description, only if it is applicable.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll the dialog to its previous position.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // ScrollView clamps scrollTo to the current content height, which
                            // would otherwise be the old one.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            } // end if (showingTrackInfo && trackInfoView != null)
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for pendingTrack: live streams fetch stream metadata unless that
            // URI failed before, asset files read tags from the packaged file, and other tracks
            // read tags by URI. Each path ends by removing this progress dialog and, with a
            // result, showing the details dialog.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                // If it's live streaming audio, try to get the stream metadata.
                if (audioItem.mediaType.isLiveStream()) {
                    // Skip the lookup if it already failed for this URI.
                    if (isNewHtml(audioItem.uri)) {
                        // Reassigned so a save during the lookup keeps the item for a restart.
                        pendingTrack = audioItem;
                        MetadataFetchTask.ResolveListener callback = new MetadataFetchTask.ResolveListener() {
                            @Override
                            public void onResolved(TrackInfo2 info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        // The task is kept in trackInfoTask so cancel and onDestroy can stop it;
                        // showTrackInfo clears it when the result arrives.
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // A stream known to fail goes straight to the details dialog with empty
                        // info, showing only its title and description.
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    // Read the track's tags.
                    pendingTrack = audioItem;
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result still opens the dialog, with empty album, artist and
                            // year.
                            final String album = info != null ? info.album : "";
                            final String artist = info != null ? info.artist : "";
                            final String year = info != null ? info.year : "";
                            // Cleared before posting so a new lookup may start and the track is no
                            // longer saved for a restart.
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset files are stored in the playlist's folder, if it has one.
                            String uri = audioItem.uri;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String folderName = playlist != null ? playlist.folder : null;
                            String path = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + uri : uri;
                            // openFd throws IOException for an asset it cannot open, such as a
                            // missing or compressed one; the catch then drops the lookup and
                            // removes the progress dialog without showing details.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any track that is neither a stream nor an asset has its tags read by
                        // URI.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    } // end method onPrepareDialog()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the option for the current shuffle mode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is about to show, so they follow changes made with the indicator buttons.
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkItem = shuffleSubMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        // Check the option for the current repeat mode.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItemId;
                // Any other repeat value checks the OFF entry.
                switch (repeatMode) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = repeatSubMenu.findItem(selectedItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    } // end method onPrepareOptionsMenu()

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is one of the sound kinds 1 to 3 set in handleStoragePermission; a
        // grant runs setAsSound for the remembered track with the matching RingtoneManager type,
        // and a denial does nothing. Other codes go to super. The pending state is cleared in
        // every case.
        switch (requestCode) {
            case RINGTONE_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // On return to a stopped screen with an expandable playlist, the ads are refreshed and the
        // manager's last status decides: EXPANDED starts a new expansion, SAVED reloads the saved
        // file if it is under a day old, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio296510_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
        // Remember that a configuration change is occurring.
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores: the pending lookup, the failed stream URI, the details
        // dialog state, refresh flags, expandability and the title text. The scroll offset is read
        // from the live view only while the dialog is showing; otherwise no offset is saved and
        // onCreate restores 0.
        super.onSaveInstanceState(outState);

        // If retrieving metadata, remember the track so the lookup can be restarted.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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

        // Remember whether the refresh animation should continue.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Remember the current status text.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the four receivers, each only if not already done,
        // then sets up the seek bar. onStop undoes the bindings and registrations, so each visible
        // period gets fresh ones.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, unless already bound or a bind is pending.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent playIntent = new Intent(
                    "com.lantevel.ilir7band.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache binding has no pending flag; cacheServiceBound turns true only in
            // onServiceConnected.
            bindService(new Intent("com.lantevel.ilir7band.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receivers, unless already registered.
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and error;
            // AudioServiceReceiver acts on them only while this screen's playlist is the one
            // playing.
            IntentFilter intentFilter = new IntentFilter(
                    "com.lantevel.ilir7band.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lantevel.ilir7band.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lantevel.ilir7band.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lantevel.ilir7band.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lantevel.ilir7band.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lantevel.ilir7band.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // onServiceConnected calls setupSeekBar again once the binding completes.
        setupSeekBar();
    } // end method onStart()

    @Override
    protected void onStop() {
        // Teardown mirrors onStart: save an expandable playlist, cancel the cache sync, unbind,
        // unregister, forget views that are looked up again, and collapse the refresh progress.
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable && !Audio296510_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the sync task if running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clean up the service binding.
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the receivers.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        // These references are looked up again after a restart by setupSeekBar and setTrackTitle.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    } // end method onStop()

    /**
     * Called when the toolbar color palette swatch is ready. Colors the music controls to match.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch color and leaves the footer unchanged; the foreground
        // color is passed on either way, and -1 there makes applyThemeColors use the toolbar
        // theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout footer = (LinearLayout) findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //-INNER CLASSES---------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.lantevel.ilir7band.SetRingtoneService.ERROR".equals(action)) {

            }
        } // end method onReceive()

    } // end inner class SetRingtoneReceiver

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the screen's
     * list with the stored modes applied; PLAYLIST_NOT_LOADED starts an expansion; an ERROR with
     * status ERROR_EXPANDING collapses the refresh progress; PLAYLIST_SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Update the service's playlist only if it has none or is playing this one.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Remember the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // updateService was computed against the old playlist before the field is
                // replaced: false with no service, true when the service has no playlist or holds
                // the same playlist as this screen, and false when it holds another one, so that
                // playlist stays in the service.
                Playlist loadedPlaylist = Audio296510_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved back with the stored modes applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                    isPlaybackLogEnabled();
                    setupSeekBar();
                    isSeekBarLogEnabled();
                    // A paused player on this playlist makes the time blink, as on first
                    // connection.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheStatusEnabled();
                }
            } else if ("com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved playlist, it is expanded instead.
                expandPlaylist();
            } else if ("com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Update the service's playlist only if it has none or is playing this one.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Remember the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio296510_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                    isCacheStatusEnabled();
                }

                // Hide the refresh animation.
                hideRefreshItem();
            } else if (!"com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a status name it does
                // not know.
                String status = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        } // end method onReceive()

    } // end inner class PlaylistManagerReceiver

    /**
     * Registered for four cache actions in onStart and removed in onStop; the FROM_URI extra is
     * matched against the playlist with indexOf to find the position to play.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheStatusEnabled();
            // A track downloaded for playing is played once it is in the cache. Every broadcast
            // redraws the list, which shows each track's cache state.
            String action = intent.getAction();
            if (("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false) && playlist != null) {
                playTrack(playlist.indexOf(intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI")));
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    } // end inner class AudioCacheServiceReceiver

    /**
     * Follows the audio service while this screen's playlist is the one playing. State changes
     * update title, buttons, blinking and seek bar and redraw the list, position changes move the
     * bar, text changes set the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts for the playlist shown in this activity.
            if (isCurrentPlaylistPlaying()) {
                if ("com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.lantevel.ilir7band.extra.STATE");
                    intent.getIntExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState; without it valueOf throws
                    // NullPointerException.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing already shows the pause button and resets progress to 0:00
                            // before playback begins.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopped clears the title unless it already shows the no_track text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            isPlaybackLogEnabled();
                            // Playing runs setupSeekBar again, which reads the duration and starts
                            // the updater.
                            setupSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Paused shows the play button and makes the time blink, keeping the
                            // title.
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lantevel.ilir7band.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Without a SEEK_POSITION extra the bar moves to 0.
                        int position = intent.getIntExtra("com.lantevel.ilir7band.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        isSeekBarLogEnabled();
                    }
                } else if ("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingLogEnabled();
                    String titleText = intent.getStringExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; non-empty text is replaced by an
                    // empty title while the player is stopped, unless the title already shows
                    // no_track. Example: stopped with "Song" on screen and "Song" arriving, the
                    // title becomes empty.
                    if (titleText != null && titleText.length() != 0) {
                        // When stopped, clear the title unless it already shows "no track".
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    } else {
                        titleText = getString(R.string.no_track);
                    }
                    setTrackTitle(titleText);
                } else if (!"com.lantevel.ilir7band.broadcast.TRACK_CHANGED".equals(action)
                        && "com.lantevel.ilir7band.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with their message; TRACK_CHANGED matches no
                    // branch.
                    String errorMessage = intent.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        } // end method onReceive()

    } // end inner class AudioServiceReceiver

    /** Brings the cache status of the playlist's tracks in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Activity whose playlist and services are checked; it must be set before execute, as the
         * cache connection does.
         */
        Audio296510 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Runs on an AsyncTask worker thread and reads the activity's fields directly. With
            // both services it walks every track: done entries whose file is absent or whose
            // storage is unavailable are marked not done, queued entries download when queue
            // downloads are enabled, leftover PLAYING or STREAMING states become STOPPED, and the
            // current track gets the player's state. Without the audio service only the file check
            // runs. The result tells whether anything changed.
            boolean cacheChanged;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isQueueDownloadEnabled();

                if (activity.audioService != null) {

                    // Only update the playing status if this playlist is the one being played.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, tracks are compared with the empty item
                    // rather than with the service's current one.
                    AudioItem currentItem = isServicePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    cacheChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Mark downloads whose file is missing as not downloaded.
                                if (cacheItem.done
                                        && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                                    // Example: a done entry while storage is unavailable is reset
                                    // even if its file exists, because keeping it needs both
                                    // storage and the file.
                                    activity.audioCacheService.setDone(uri, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Downloads start only for queued, cacheable, non-stream items and
                                // only when queue downloading is enabled; starting one does not
                                // count as a change.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.mediaType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !matchesCurrentItem)) {
                                    // A track still marked as playing or streaming that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // Show the player's state on the current track.
                            if (isServicePlaylist && matchesCurrentItem) {
                                // Streaming versus playing from a file decides which state is
                                // recorded; a stopped player records nothing here.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only check for missing files.
                    int count = activity.playlist.getCount();
                    cacheChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).done
                                    && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setDone(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                cacheChanged = false;
            }
            return new Boolean(cacheChanged);
        } // end method doInBackground()

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            // Runs on the main thread; the list is redrawn only when the walk changed something
            // and the task was not cancelled.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // end class CacheSyncTask
}
