/*
 * Shows one audio playlist with transport buttons, a seek bar, shuffle and repeat indicators and a
 * per-track context menu, and drives playback through a bound AudioService and caching through a
 * bound AudioCacheService. onCreate either builds the playlist at once from resource arrays or
 * asks Audio296522_PlaylistManager to load a saved file; that result arrives by broadcast and
 * falls back to expansion. onStart binds both services and registers four receivers, and onStop
 * saves, unbinds and unregisters them. When the service holds this same playlist, both use one
 * instance, and the shuffle and repeat modes persist in a private preferences file.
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
 * Receives clicks from the control buttons through onClick, and row taps and context-menu requests
 * from PlaylistAdapter, which setupAdapter gives this activity as its listeners.
 */
public class Audio296522 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean isFirstRun = true;

    /**
     * Name of the saved playlist file, passed as the FILENAME extra to every load, save and expand
     * request sent to the playlist manager.
     */
    private static final String PLAYLIST_FILE = "Audio296522_playlist.json";
    /**
     * Cache index file that AudioCacheService switches to as soon as the cache connection comes
     * up, before CacheSyncTask reads any entries.
     */
    private static final String CACHE_FILE = "Audio296522_cache.dat";
    /**
     * Private preferences file holding the shuffle and repeat modes as enum names. getShuffleMode
     * and getRepeatMode parse them back with valueOf, so renaming an enum constant would make an
     * old stored value throw.
     */
    private static final String PREFERENCES_FILE = "com.lantevel.ilir7band.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * -1 means not yet resolved. onCreate replaces it with AppInfo.getId, and both share paths
     * pass it to AppInfo.getName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Keys that saveListPosition writes into the activity's own preferences, next to the listIndex
     * scroll position.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    // Permission request codes
    private static final int ID_SET_AS_RINGTONE = 1;
    /**
     * These codes serve twice: as request codes for requestPermissions, answered in
     * onRequestPermissionsResult, and as the ringtoneType that applyRingtoneWithPermission matches
     * against its literal cases 1, 2 and 3. The values must stay in step with that switch.
     */
    private static final int ID_SET_AS_NOTIFICATION = 2;
    private static final int ID_SET_AS_ALARM = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * The group id selects the action. The item id carries the playlist index of the pressed row,
     * which onContextItemSelected reads back with getItemId.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_CANCEL_CACHE = 13;
    private static final int GROUP_PLAY_NOW = 14;
    private static final int GROUP_ADD_TO_QUEUE = 15;
    private static final int GROUP_PAUSE_NOW = 16;
    private static final int GROUP_STOP_NOW = 17;
    private static final int GROUP_RESET_PROGRESS = 18;
    private static final int GROUP_DELETE_CACHED = 19;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
     * progress dialog shown while a lookup runs, and the result dialog that replaces it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Extra carrying the track index with every play action sent to AudioService.
     */
    private static final String EXTRA_TRACK_INDEX = "com.lantevel.ilir7band.extra.TRACK_INDEX";

    /**
     * Request code for the system write-settings screen. Its return lands in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ringtone kind (1 to 3) and track index, kept while a permission dialog or the system screen
     * is open so the request can resume when the answer comes back. -1 in either means nothing is
     * pending. Every deny, cancel and completion path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. They rebuild the
     * track-info dialog, the refresh progress state and the status line after recreation.
     */
    private static final String STATE_PENDING_TRACK = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * A single Toast reused by showToast, so repeated shuffle or repeat toggles replace the
     * visible message instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting colours. applyThemeColors overwrites normalColor when the toolbar theme attribute
     * resolves, and recomputes accentColor from normalColor on every call.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    /**
     * The playlist this screen shows. onServiceConnected may swap it for the service's own
     * instance, and PlaylistManagerReceiver for the manager's loaded or expanded playlist, so no
     * other reference to it should be kept across those events.
     */
    private Playlist playlist;
    private CacheTask cacheHelper;

    private boolean configRetained;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Remembers a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu honours it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When set, setupAdapter and onServiceConnected start the first track and then clear it.
     * onCreate clears it on every creation.
     */
    private boolean refreshPending;
    /**
     * True when the track list comes from the playlist manager service instead of being built
     * inline from resource arrays. It decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle. It is saved with the instance state and compared against
     * the no_track placeholder when playback stops.
     */
    private String statusText;
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296522_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * One static checker shared by all instances. isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Set from the binder in playerConnection and nulled in onDestroy. Most handlers check it for
     * null because broadcasts and clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set on connect and cleared on disconnect or unbind. playTrackAt binds again when it is
     * false.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is called and cleared on unbind, so onStart does not issue a second
     * bind while the first connection is still pending.
     */
    private boolean bindRequested;
    private boolean cacheBound;
    /**
     * Background reconciliation started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each flag both adds its entry to the context menu and gates the matching action in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;
    /**
     * Refresh action whose expanded action view shows progress. It is null until the menu is
     * built, and stays null when refresh is not offered.
     */
    private MenuItem refreshMenuItem;

    /**
     * Phase of the blinker: true means the next tick shows the label.
     */
    private boolean blinkOn = false;

    /**
     * Created along with the activity on the main thread, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Values shown in the track-info dialog. They are saved in the instance state so the dialog
     * can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being fetched. A non-null value means the progress dialog is
     * up or about to be.
     */
    AudioItem pendingTrack;
    TrackInfoTask loadTask;
    /**
     * Address that hasNewHtml treats as already known to give no information. A live stream equal
     * to it gets empty info without a network lookup.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog is open. Its OK button and cancel clear it, and it decides
     * whether onSaveInstanceState records the scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Display rotation at creation, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having a radio. The result hides the ringtone menu entry and
     * blocks setting a ringtone on devices without telephony.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Inflates the controls, wires the listeners and restores saved state. It then either builds
     * the playlist at once or starts a load from the manager. A load result comes back later
     * through PlaylistManagerReceiver, which onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio296522_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout. If
        // inflation returns nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields because updatePlayPauseButtons toggles their visibility
        // on every playback state change.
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

        // Set up the indicators
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because later code calls recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 is the unset marker.
        if (themeColor == -1) {
            themeColor = AppInfo.getId(this);
        }

        // A saved pendingTrack marks a lookup that was still running when state was saved. Like an
        // open info dialog, it makes the playlist load below use a zero maximum age.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrack = savedInstanceState.getParcelable(STATE_PENDING_TRACK);
            if (pendingTrack != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Restores the status line at once, so the title is not empty while the service
            // reconnects.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        refreshPending = false;
        // If the manager is already loading, no second load starts; only the refresh progress is
        // restored.
        if (!Audio296522_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296522_track_types, R.array.Audio296522_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // maxAge is in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It drops to 0 when
                // the track-info dialog is being restored.
                long maxAge = 24 * 60 * 60 * 1000L; // One day
                if (showingTrackInfo || restoredTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes, then shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio296522/playlist_778781_674900_296522";
                Playlist.PlaylistExpander configured = expander.addTracks(this, R.array.Audio296522_track_files, R.array.Audio296522_track_titles, R.array.Audio296522_track_descriptions, R.array.Audio296522_track_types);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.className = getClass().getName();
                playlist = configured.build();
                setupAdapter();
            }
        } else {
            // On a fresh start during a load the flags are computed again. After recreation the
            // values from the bundle are kept.
            if (savedInstanceState == null) {
                needRefresh = Playlist.isExpandable(this, R.array.Audio296522_track_types, R.array.Audio296522_track_files);
                playlistExpandable = needRefresh;
            }

            if (Audio296522_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the initial display rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the toolbar theme's primary colour.
        // onToolbarSwatchReady later calls it again with the swatch colour.
        applyThemeColors(-1);
    }

    /**
     * On connection this takes the service instance from the binder, refreshes the seek bar and
     * blinks the time if paused, then reconciles playlists. An empty service adopts this playlist.
     * A service already holding this same playlist becomes the source of truth: its instance
     * replaces the local one, so both share the current index and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // If service is paused, blink the time label
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a different non-empty playlist is left alone, so playback
                // started from another screen keeps going.
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // skipCount is reset and preserve state cleared here, as on the other
                        // paths that hand a playlist to the service.
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    audioService.setPreserveState(false);
                }
                // refreshPending starts from the first track only once a service is there to play
                // it.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Points the cache service at this activity's cache file, then runs CacheSyncTask.
     * switchCacheFile comes first so the sync reads entries from that file. The task's activity
     * field must be set before execute, because doInBackground dereferences it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile(CACHE_FILE);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio296522.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }

    };

    /**
     * Each tick flips the current-time label between visible and invisible. Callers that stop the
     * blinker set the label visible again, so it is never left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Polls the service once a second while it plays. Each run re-posts itself only if isPlaying
     * is still true, so a pause or stop ends the chain, and updateSeekBar starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no known position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year are
     * non-empty, comma-separated in parentheses, then the address if the item is shareable. For
     * example, title "Song", no artist, album "Live" and year "1999" give "Song (Live, 1999)". An
     * untitled item falls back to its address, or to empty. The result is wrapped in the
     * listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String format;
        String trackTitle;

        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist;
                String album;
                String year;
                
                artist = item.artist;
                album = item.album;
                year = item.year;


                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                if (showArtist || showAlbum || showYear) {
                    StringBuilder info = new StringBuilder(trackTitle + " (");
                    if (showArtist) {
                        info.append(artist);
                        if (showAlbum) {
                            info.append(", " + album);
                        }
                        if (showYear) {
                            info.append(", " + year);
                        }
                    } else if (showAlbum) {
                        info.append(album);
                        if (showYear) {
                            info.append(", " + year);
                        }
                    } else if (showYear) {
                        info.append(year);
                    }
                    info.append(")");
                    trackTitle = info.toString();
                }
                if (item.isShareable()) {
                    StringBuilder full = new StringBuilder(trackTitle);
                    if (full.length() > 0) {
                        full.append(" ");
                    }
                    full.append(item.uri);
                    trackTitle = full.toString();
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        } else {
            trackTitle = "";
        }
        format = getString(R.string.listening_to, trackTitle);

        return format;
    }

    /**
     * Binds both services and registers the four receivers that onStop removes. Each step is
     * guarded, so a repeated onStart without an onStop between does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the desired source for format selection
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Ensure the Service is started
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Explicit intent with the START action. BIND_AUTO_CREATE creates the service if it is
            // not running, and onServiceConnected arrives later on the main thread.
            Intent intent = new Intent("com.lantevel.ilir7band.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has no pending-bind flag, so only cacheBound guards against a second
        // bind.
        if (!cacheBound) {
            bindService(new Intent("com.lantevel.ilir7band.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means not registered. onStop unregisters and nulls all four, so
        // each registration stays paired with one unregistration.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.lantevel.ilir7band.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.lantevel.ilir7band.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.lantevel.ilir7band.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.lantevel.ilir7band.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET");
            audioIntentFilter.addAction("com.lantevel.ilir7band.SetRingtoneService.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, audioIntentFilter);
            }
        }

        // Cache broadcasts go to AudioCacheServiceReceiver, which redraws the list and plays
        // downloads marked for autoplay.
        if (cacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.lantevel.ilir7band.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheIntentFilter);
        }

        // Results of the manager's load, expand, save and error paths, including the load started
        // in onCreate. This receiver is unregistered while the activity is stopped, so onRestart
        // checks the manager's status instead.
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.lantevel.ilir7band.Audio296522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.lantevel.ilir7band.Audio296522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.lantevel.ilir7band.Audio296522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.lantevel.ilir7band.Audio296522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.lantevel.ilir7band.Audio296522.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Refreshes the controls from the service state in case the service is already bound.
        updateSeekBar();
    }

    /**
     * Only expandable playlists are re-checked. An EXPANDED status leads to a new expansion
     * request, and a SAVED status to a load with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio296522_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Already expanded file exists
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Try to load it
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Saves the scroll position and current track on every pause, so they survive even if the
     * activity never resumes.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skips the save while the manager is already saving, so a second save is not started
        // during the first.
        if (playlistExpandable && !Audio296522_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before unbinding because it reads cacheService and
        // audioService through the activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cleared so the next updateSeekBar looks the views up again. A null trackTitleView is
        // also the signal for updateSeekBar to refresh the title text.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress view and drops any deferred request to show it.
        hideRefreshItem();
    }

    /**
     * A background of -1 means no toolbar colour; otherwise the controls bar takes the toolbar
     * colour. The text colour becomes the new normalColor, and -1 there falls back to the theme's
     * primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Looks the label up lazily and keeps it. Does nothing if the layout has no time_current view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise the key
     * is left out, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(STATE_PENDING_TRACK, pendingTrack);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE action starts.
     * The save depends on that order.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296522.PlaylistManager.action.SAVE", null, this, Audio296522_PlaylistManager.class);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio296522_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * True for a non-null address that differs from lastBadHtml; null always gives false.
     */
    private boolean hasNewHtml(String checkHtml) {
        boolean result = checkHtml != null && !checkHtml.equals(lastBadHtml);
        return result;
    }

    /**
     * True whenever the bound service holds a playlist that isSamePlaylist matches with this one,
     * whether playing, paused or stopped. False when there is no service or no playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Requests a fresh expansion. The manager gets an empty expander carrying path, modes and
     * class name through its static setter, plus the resource array ids to fill it from, and is
     * told to save afterwards. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296522.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio296522_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio296522/playlist_778781_674900_296522";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio296522_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296522_track_files);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296522_track_titles);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296522_track_descriptions);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296522_track_types);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * The stored name, defaulting to OFF, wins whenever the preferences object exists. The
     * playlist, service and OFF fallbacks are reached only when it is null. An unknown stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same rules as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state and current index. commit writes synchronously, before the activity can be killed.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the stored listIndex.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296522));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set the list view position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex defaults to 0, the top of the list.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Start the first track if necessary
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * A primaryColor of -1 means take the toolbar theme's primary colour. The accent is that
     * theme's secondary colour, with normalColor as the fallback argument. Transport buttons,
     * title and time labels use normalColor. Both mode indicators use accentColor, which the
     * indicator updaters also use to show the off state.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            normalColor = primaryColor;
        }
        accentColor = normalColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), normalColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Second step of setting a sound, after write-settings access. Without storage permission it
     * either explains first or requests directly, using ringtoneType as the request code so
     * onRequestPermissionsResult knows which sound to set. With permission it sets the sound at
     * once and clears the pending values.
     */
    private void applyRingtoneWithPermission(int ringtoneType, int index) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still holds ringtoneType here, so the
                                // request code matches a case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio296522.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }

                };
                showPermissionDialog(rationale, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Maps kinds 1, 2 and 3 to RingtoneManager types; any other value does nothing.
            switch (ringtoneType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of setting a sound when the app cannot modify system settings: explains why, then
     * opens the system screen for this app. onActivityResult resumes the stored kind and index.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = index;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.lantevel.ilir7band"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }

        };
        showPermissionDialog(rationale, listener, cancelListener);
    }

    /**
     * Checks each precondition in turn and reports the first failure as a long toast: mounted
     * external storage, a playlist, a valid index, not a live stream and, for ringtones, a phone
     * radio. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(index)) {
                    currentItem = playlist.getItem(index);
                }
                if (currentItem != null) {
                    // A live stream is refused with a message naming the sound kind.
                    if (currentItem.mediaType.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream, describeRingtoneType(type)
                        );
                        Toast.makeText(
                                this,
                                message,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        if (type != RingtoneManager.TYPE_RINGTONE || hasPhoneRadio()) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    describeRingtoneType(type));
            Toast.makeText(
                    this,
                    message,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296522.PlaylistManager.action.LOAD", null, this, Audio296522_PlaylistManager.class);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Expanding the refresh item's action view shows progress. If the menu is not built yet, the
     * request is parked in startProgressWhenReady.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if there is one, and always drops a parked request.
     */
    void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Each added item uses the row index as its item id. Track info appears only for a non-null
     * item, and the four cache entries only for cacheable items.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasPhoneRadio()) {
                    menu.add(GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Remote files can be downloaded into the cache and deleted from it.
            if (item != null && item.isCacheable()) {
                menu.add(GROUP_CACHE_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_CACHE, index, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(GROUP_CANCEL_CACHE, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(GROUP_DELETE_CACHED, index, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * The menu item's id is the playlist index from onCreateTrackContextMenu. NO_POSITION and
     * unknown groups go to the base class. Every handled group returns true, even when its checks
     * skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Ringtone, notification and alarm follow one chain: write-settings access
                        // first, through requestWriteSettingsPermission and resumed in
                        // onActivityResult, then storage permission in
                        // applyRingtoneWithPermission.
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(ID_SET_AS_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(ID_SET_AS_RINGTONE, index);
                        }
                    }
                    result = true;
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(ID_SET_AS_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(ID_SET_AS_NOTIFICATION, index);
                        }
                    }
                    result = true;
                    break;
                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyRingtoneWithPermission(ID_SET_AS_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(ID_SET_AS_ALARM, index);
                        }
                    }
                    result = true;
                    break;
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem foundItem = null;
                            foundItem = playlist.getItem(index);
                            if (foundItem != null) {
                                // An empty description falls back to the app name in the
                                // listening_to text.
                                String text = describeNowPlaying(foundItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null ) {
                        AudioItem foundItem = null;
                        foundItem = playlist.getItem(index);
                        if (foundItem != null) {
                            foundItem.mediaType.isLiveStream();
                            // Stores the track for onPrepareDialog, which starts the lookup when
                            // the progress dialog is shown.
                            pendingTrack = foundItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                case GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem foundItem = null;
                        foundItem = playlist.getItem(index);
                        if (foundItem != null && foundItem.isCacheable() && !foundItem.mediaType.isLiveStream()) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service. Autoplay is true on
                            // both paths here and false in GROUP_CACHE. Playback starts in
                            // AudioCacheServiceReceiver once the download or cache hit is
                            // broadcast.
                            if (cacheService != null) {
                                cacheService.download(foundItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", foundItem.uri);
                                intent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                case GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem foundItem = null;
                        foundItem = playlist.getItem(index);
                        if (foundItem != null && foundItem.isCacheable() && !foundItem.mediaType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(foundItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", foundItem.uri);
                                intent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case GROUP_CANCEL_CACHE:
                    // Cancelling needs the bound service; without it nothing is sent.
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem foundItem = null;
                            foundItem = playlist.getItem(index);
                            if (foundItem != null) {
                                cacheService.cancelDownload(foundItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                case GROUP_PLAY_NOW:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case GROUP_ADD_TO_QUEUE:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case GROUP_PAUSE_NOW:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service holds.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;
                case GROUP_STOP_NOW:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;
                case GROUP_RESET_PROGRESS:
                    // For the current track, rewinds the player and zeroes its stored progress.
                    // For other tracks only the stored progress is zeroed, which needs the cache
                    // service. The list is redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changedAdapter = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changedAdapter = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                                changedAdapter = true;
                            }
                        }
                        if (changedAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                // Deletion goes straight to the bound cache service, or through a DELETE intent
                // when it is not bound.
                case GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem foundItem = null;
                        foundItem = playlist.getItem(index);
                        if (foundItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(foundItem.uri);
                            } else {
                                Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", foundItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the two managed dialogs. The track-info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Cancelling the progress dialog
     * cancels the running lookup and removes the dialog, so the next showDialog creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public void onCancel(DialogInterface dialog) {
                            // Acts only while a lookup is running. Once showTrackInfo has cleared
                            // loadTask, a cancel changes nothing here.
                            if (loadTask != null) {
                                loadTask.cancel(true);
                                loadTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }

                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills the title or a placeholder. Each optional section shows its
     * heading, divider and text only when its text is non-empty, and hides all three otherwise.
     * For the progress dialog, starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;
                View line = null;
                View heading = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description. It restores the offset saved across recreation, or the 0
                        // that showTrackInfo sets.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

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
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three kinds of lookup: live streams fetch station metadata unless their address
            // equals lastBadHtml, bundled assets are read through a file descriptor, and other
            // tracks are fetched by address. Each stores its task in loadTask, so cancel and
            // onDestroy can stop it.
            final AudioItem foundItem = pendingTrack;
            if (foundItem != null) {
                if (foundItem.mediaType.isLiveStream()) {
                    if (hasNewHtml(foundItem.uri)) {
                        pendingTrack = foundItem;
                        MetadataFetchTask.ResolveListener callback = new MetadataFetchTask.ResolveListener() {

                            @Override
                            public void onResolved(TrackInfo2 info) {
                                showTrackInfo(foundItem, info);
                            }

                        };
                        // The metadata callback passes the stream's result straight to
                        // showTrackInfo.
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        loadTask = task;
                        task.execute(new String[]{foundItem.uri});
                    } else {
                        showTrackInfo(foundItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = foundItem;
                    // Lookups other than streams report through Audio296522_TrackInfoListener,
                    // which receives this activity and the item.
                    Audio296522_TrackInfoListener callback = new Audio296522_TrackInfoListener(this, foundItem);
                    if (foundItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        loadTask = task;
                        try {
                            String url = foundItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, else the bare uri. For example, folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            loadTask = null;
                            pendingTrack = null;

                            // The removal is posted instead of done here because the dialog is
                            // still being prepared for display. An IOException ends the lookup
                            // with an error toast.
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio296522.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }

                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        loadTask = task;
                        task.execute(new String[]{foundItem.uri});
                    }
                }
            } else if (handler != null) {
                // No pending track, for example after a cancel, so the progress dialog is removed
                // once showing completes.
                handler.post(new Runnable() {

                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                });
            }
        }
    }

    /**
     * Cancels any running lookup so its callback cannot open a dialog on a finished activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    /**
     * Called by the lookup callbacks. It clears the lookup state at once and does the dialog work
     * on the UI thread through handler. Without station info, the title is the track title and the
     * station section is empty. With it, the song title follows a blank line: "Radio" and "Song"
     * give "Radio", two line separators, then "Song". The station section lists status, current
     * and unique listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        loadTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // empty() is compared by identity, so only that exact instance counts as no
                    // info.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        StringBuilder title = new StringBuilder();
                        String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        title.append(info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)
                        );
                        title.append(newline);
                        title.append(
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)
                        );
                        title.append(newline);
                        title.append(
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                        );
                        title.append(newline);
                        title.append(
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                        );
                        title.append(newline);
                        title.append(
                                getString(R.string.metadata_bitrate,
                                        info.bitrate)
                        );
                        trackInfoShoutcast = title.toString();
                    }

                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset scroll to the top
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by its which argument. Back presses
     * and outside touches go to cancelListener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Message text for the three RingtoneManager types; any other type throws.
     */
    private String describeRingtoneType(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keeps the share action always visible when it is enabled. Keeps the refresh item only when
     * needRefresh is set, and records it in refreshMenuItem so a parked progress request can be
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Back from the write-settings screen. If access is now granted, the stored request goes on to
     * the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        applyRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entries that match the stored modes. Any shuffle mode other than
     * SEQUENTIAL checks shuffle on, and an unmatched repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem selectedItem = shuffleMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                MenuItem selectedItem;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                selectedItem = repeatMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Shuffle choices apply without a toast and leave result false, so the base class also
     * receives them. Repeat choices need a playlist. Unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The list position is stored before the expansion replaces the playlist, so
                // setupAdapter can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share: {
                    String text = "";
                    // Prefers the service's now-playing text when it has a prepared track,
                    // skipping the no_track placeholder, and appends the item address if
                    // shareable. Otherwise describes the playlist's current item. An empty result
                    // falls back to the app name.
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isShareable()) {
                            StringBuilder sb = new StringBuilder(text);
                            if (text.length() > 0) {
                                sb.append(" ");
                            }
                            sb.append(currentItem.uri);
                            text = sb.toString();
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeNowPlaying(playlist.getCurrentItem());
                    }
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    result = true;
                }
                break;
            case R.id.stop:
                // Stop is sent as a service action; without a service nothing is sent.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The request code is the sound kind from applyRingtoneWithPermission. An empty grantResults
     * array means the request was interrupted. The pending values are cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case ID_SET_AS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case ID_SET_AS_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ID_SET_AS_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Below API 23 this permission is granted at install, so the answer there is always true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when shuffle turns on. Then applies
     * it to the service's playlist, which is reshuffled only if hasSameShuffle reports that its
     * order differs from the local one. The mode is then stored and, if text is given, toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameShuffle(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the service, the playlist, the indicator and the stored preference in that order.
     * The toast shows only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Play hands the playlist to the service and sends the play action for the playlist's current
     * index. Previous and next go to the service when it holds this playlist. The repeat indicator
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    // PLAYER_TYPE 0 matches the value sent with the bind intent in onStart.
                    intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // When the service does not hold this playlist, these buttons only move the
                    // local cursor, which the next press of play uses.
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggling here shows a toast naming the new state, unlike the options-menu path.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state always has the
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
     * Moves the playlist cursor, then plays only if the adapter has an item at that index and the
     * service is known. The play intent carries the index. If the connection has dropped, the same
     * intent is used to bind again; otherwise the seek bar is refreshed. trackTitleView is nulled
     * so that refresh also reloads the title.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
            audioService.setPreserveState(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylistPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. It stays disabled unless
     * the service holds this playlist. Otherwise a prepared service supplies max, position, both
     * time labels and, when trackTitleView is null, the title, and progressUpdater starts if
     * playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag always moves the time label, but seeks the player only when
                        // it holds this playlist.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in accentColor. SHUFFLE keeps the current drawable and
     * switches it to normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses accentColor. ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon,
     * both in normalColor; in ALL_TRACKS the second setColorFilter replaces the first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Hands a freshly loaded playlist to the service, carrying over the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, the new one is handed over as it is. If the service's
        // playlist equals the current local one, only the playback state is copied. A service on a
        // different playlist keeps it, and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when it still points at the playing item;
                    // otherwise the item is searched in the new playlist, first by item, then by
                    // address. For example, index 3 holding the playing item sets index 3 in the
                    // new playlist. A stale index leads to indexOf, and a result of -1 leaves the
                    // new cursor unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.skipCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantevel.ilir7band.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles manager results. updateService stays true only when a service exists and holds
     * either no playlist or one matching the current local playlist, so the later audioService
     * dereferences run only with a service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            // The check runs against the playlist before the loaded one replaces it.
            if ("com.lantevel.ilir7band.Audio296522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio296522_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is saved back to the
                    // file.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist makes the time label blink, as in
                    // onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lantevel.ilir7band.Audio296522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.lantevel.ilir7band.Audio296522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio296522_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // No save starts here, because the expand request already asked the manager to
                    // save after expanding.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                }
                // Progress is hidden even if the manager returned no playlist.
                hideRefreshItem();
            } else if (!"com.lantevel.ilir7band.Audio296522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lantevel.ilir7band.Audio296522.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the progress. valueOf throws on a status name the
                // enum does not have.
                String statusName = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshItem();
                    }
                }
            }
        }

    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so playback from another
     * screen does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if ("com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateName = intent.getStringExtra("com.lantevel.ilir7band.extra.STATE");
                    intent.getIntExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
                    switch (playerState) {
                        // Preparing shows the new title, switches to the pause button, stops
                        // blinking and resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // updateSeekBar picks up the new duration and restarts
                            // progressUpdater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // Stopped resets the seek bar and the time, and clears the title
                            // unless it already shows the no_track placeholder.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // The list is redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lantevel.ilir7band.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.lantevel.ilir7band.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder. While the service is stopped,
                    // new text is blanked when the current title is something other than that
                    // placeholder.
                    String text = intent.getStringExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.lantevel.ilir7band.broadcast.TRACK_CHANGED".equals(action)
                        && "com.lantevel.ilir7band.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title line.
                    String text = intent.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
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
                    && intent.getBooleanExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false) && playlist != null) {
                // The index is found from the broadcast's address; playTrackAt moves the cursor
                // there and plays it.
                playTrackAt(playlist.indexOf(intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI")));
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Runs off the main thread and brings cache entries in line with the files on disk and with
     * playback. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Boolean, Boolean, Boolean> {

        Audio296522 activity;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean isChanged = false;

            // Works only when both a playlist and the cache service exist. A done entry stays done
            // only if file checking is enabled and its cached file exists; otherwise it is set
            // back to not done.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cleanupEnabled = CacheSettings.isFileCheckEnabled();
                boolean queueEnabled = CacheSettings.isQueueDownloadEnabled();
                CacheItem.CacheState cacheState = null;
                if (activity.audioService != null) {
                    boolean matchesCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (matchesCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // On another playlist the empty item matches no row, so every PLAYING or
                        // STREAMING entry is reset to STOPPED.
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.getCount();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean mark = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.done) {
                                    boolean hasFile = cleanupEnabled
                                                && activity.cacheService != null
                                                && url != null
                                                && url.length() > 0
                                                && (new File(activity.cacheService.getFilePath(url))).exists();
                                    if (!hasFile) {
                                        activity.cacheService.setDone(url, false);
                                        isChanged = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                // When queue downloading is enabled, queued entries are restarted,
                                // skipping live streams and items that cannot be cached. Playing
                                // or streaming marks on rows other than the service's current item
                                // become STOPPED.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.mediaType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!matchesCurrent || !mark) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            // The current item is then marked STREAMING, PLAYING or PAUSED from
                            // the service state. A stopped service leaves its mark as it is.
                            if (matchesCurrent && mark) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        isChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        isChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // activity.audioService is null
                    int size = activity.playlist.getCount();
                    // Without a service, only the file check runs.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.done) {
                                    boolean hasFile = cleanupEnabled
                                            && activity.cacheService != null
                                            && url != null
                                            && url.length() > 0
                                            && (new File(activity.cacheService.getFilePath(url))).exists();
                                    if (!hasFile) {
                                        activity.cacheService.setDone(url, false);
                                        isChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // True if any entry changed, which tells onPostExecute to redraw.
            return new Boolean(isChanged);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list on the main thread only when the task was not cancelled and something
         * changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
