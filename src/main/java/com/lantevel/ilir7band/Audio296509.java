/*
 * Shows an audio playlist and controls playback by sending Intents to a bound playback service,
 * while a second bound cache service tracks downloads and each track's cache state. At creation
 * the playlist is either built directly from resource arrays or, when it is expandable, loaded or
 * expanded by a separate manager service that reports back through broadcasts. onStart binds both
 * services and registers four broadcast receivers, and onStop saves the playlist, unbinds the
 * services and unregisters the receivers. The activity's playlist and the service's playlist are
 * kept in step with isSamePlaylist: a matching service copy replaces the local one, and an empty
 * service receives the local one. Shuffle and repeat modes persist in a private preferences file.
 * Context menu actions set ringtones through a permission flow, manage cache downloads and open a
 * track info dialog that background tasks fill in.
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
 * Activity that plays an audio playlist.
 */

public class Audio296509 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance of this activity. isParentReachable passes it this
     * activity and the "material" key and returns its answer unchanged.
     */
    private static AndromoActivity.ParentReachabilityChecker parentHelper = new AndromoActivity.ParentReachabilityChecker();

    // Theme colors
    private int toolbarColor;
    /**
     * -1 means not yet chosen. onCreate replaces it with AppInfo.getId(this), and the share
     * actions later pass the value to AppInfo.getName to build fallback share text.
     */
    int themeColor = -1;

    // Context menu request codes
    private final static int SET_RINGTONE = 1;
    /**
     * These three codes have three roles: they are context menu group ids, they are the request
     * codes passed to the permission request, and they are the pending action stored in
     * permissionRequestCode. They must therefore stay distinct from the other group ids used here,
     * which are 4, 6, 11 to 19, and from the settings result code 50.
     */
    private final static int SET_NOTIFICATION_SOUND = 2;
    private final static int SET_ALARM_SOUND = 3;

    // Current request code and selected item
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, this holds the pending sound action and its list
     * position while a permission dialog or the system settings screen is open. -1 in either field
     * means nothing is pending, and every result handler resets both fields to -1.
     */
    private int permissionRequestItem = -1;

    // Playlist and status
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Stays null until onCreate builds it from resources or a manager broadcast delivers it. When
     * the bound service holds a copy for which isSamePlaylist is true, this field is swapped to
     * point at that copy.
     */
    private Playlist playlist;
    /**
     * Holds the last text passed to setTrackTitle and is saved in the instance state, so the title
     * survives recreation. The Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    // View elements
    private Toast toast = null;
    /**
     * These view references are cached lazily. onStop clears seekBar and trackTitleView, so the
     * next use finds them again through findViewById.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Colors for indicators
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colours start with the same value. applyThemeColors overwrites them from the toolbar
     * theme or from the toolbar swatch, and the shuffle and repeat indicators switch between them
     * to show on and off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Context menu flags
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * shareAllowed controls the Share entry in each track's context menu. shareEnabled controls
     * whether the toolbar Share action is kept and pinned, or removed in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;

    // Service binding fields
    private boolean cacheBound;
    /**
     * serviceBound becomes true only when onServiceConnected runs. Its value decides whether
     * onStop unbinds, and whether playTrackAt binds again or only refreshes the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart that arrives while the connection is
     * still pending does not bind again. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    // Broadcast receivers
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Services
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheTask cacheRef;

    // Cache update
    private CacheUpdateTask cacheUpdateTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * showDialog, onCreateDialog and onPrepareDialog use these ids. The progress dialog (3) starts
     * the background fetch, and the fetch result then opens the info dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The dialog's text and scroll offset live in fields rather than only in the views.
     * onSaveInstanceState can then write them to the Bundle, and onCreate can restore them after a
     * rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A non-null value means a track info fetch is in progress. It is saved as a Parcelable, so
     * after recreation onCreate sets resuming and asks the playlist manager for an immediate
     * reload.
     */
    AudioItem gettingTrackItem;
    /**
     * Holds the running fetch task, so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's uri with this value. A stream whose uri equals it gets
     * empty info at once and skips the metadata fetch. The field is volatile because a background
     * task may touch it.
     */
    volatile String lastBadHtml;

    // Animation and list state
    private boolean blinkOn = false;
    /**
     * This Handler is created during field initialisation, so it is tied to the thread that
     * constructs the activity. Every Runnable posted to it therefore runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * True when the track resources describe a playlist that the manager service must expand. It
     * decides whether the refresh action exists, whether onStop saves automatically and whether
     * onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the list and the playback service are ready.
     * onCreate clears it, and the path that plays the track resets it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retaining;
    /**
     * Records the display rotation at creation; it stays -1 when no default display is available.
     */
    private int rotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should be shown while the refresh menu item does not exist
     * yet. onCreateOptionsMenu replays the request once the item has been inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation
     * because the menu is built again after each recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * These are the Bundle keys used by onSaveInstanceState and read back in onCreate. Each key
     * must match on both sides, or the restored value falls back to the Bundle default.
     */
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Names the private preferences file that holds the shuffle mode under PLAYLIST_MODE and the
     * repeat mode under REPEAT_MODE. Both values are stored as enum constant names and parsed back
     * with valueOf.
     */
    private static final String FILENAME = "com.lantevel.ilir7band.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Service connection for playback
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs once the playback service is bound. It first shows the service's current progress,
        // then reconciles the two playlists, and finally starts a pending first track.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder must be a ServiceBinder, and the service object is read through its
            // serviceReference. A binder of any other type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update current player status
            updateSeekBar();
            // A service that is already paused when the activity attaches makes the current time
            // blink, just as a Paused broadcast would.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives the activity's playlist. A
                // non-empty service playlist is adopted only when isSamePlaylist matches, so a
                // different list the service is playing is left untouched.
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's instance of the playlist
                        playlist = servicePlaylist;
                        // Clears the service's skip count and preserve-state flag whenever the
                        // service takes on or shares this activity's playlist. The play, pause,
                        // stop and reset paths below do the same.
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);

                        // Update adapter with the service playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Give the service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    audioService.setPreserveState(false);
                }
                // refreshPending is cleared as soon as track 0 is started here, so refreshList
                // does not start it a second time.
                if (refreshPending) {
                    // Load first track
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Repaints the shuffle and repeat icons from the stored modes, now that the service's
            // playlist is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Binding the cache service switches it to this screen's own cache data file. It then starts
     * the task that reconciles the cache states of the listed tracks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The file name is specific to this screen, so the cache records of other playlist
            // screens are not mixed in.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("Audio296509_cache.dat");
            // The task starts only once the cache service is bound because doInBackground reads
            // cacheService. onStop cancels it and drops the reference.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio296509.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheRef = null;
        }
    };

    // Timer to update blinking time display
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each tick shows or hides the current time view and then flips blinkOn, so the time is
        // visible on every other tick. Ticks do nothing while the view has not been looked up yet.
        @Override
        public final void run() {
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

    // Timer to update seekbar position frequently while playing
    private Runnable progressUpdater = new Runnable() {
        // Each run copies the service position to the bar and the time text, then reposts itself
        // after 1000 ms while the service reports that it is playing. Once playback stops, the
        // loop ends until updateSeekBar posts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position, and the time text then shows
                    // 0:00. Otherwise the position is formatted, for example 75000 becomes "1:15"
                    // if TimeFormatter formats milliseconds as minutes and seconds.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The list of parent class names comes from a resource array, so the parent screens are
        // defined in resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Inflate the layout
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296509_activity_title);
    }

    private static String getEventName() {
        // Lowercases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen in a fixed order. It inflates the controls, wires the click handlers, sets
     * up the list, restores the saved state, and then either waits for the manager, asks it to
     * load, or builds the playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio296509_activity_title);
        // The controls layout is inflated into the stub. setInflatedId(-1) passes View.NO_ID, so
        // the inflated root keeps the id from its own layout. If inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View usedView = stub.inflate();
            if (usedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up and wired only if the layout contains it, so a layout that
        // omits a button does not fail. This activity handles every click in onClick, dispatching
        // on the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set the adapter
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The adapter's changes do not resize the RecyclerView itself, so setHasFixedSize lets
        // later notifyDataSetChanged calls skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getId(this);
        }

        // Becomes true when the saved state shows that a track info fetch was in progress. The max
        // age sent to the manager then drops from one day to 0.
        boolean resuming = false;

        // Handle savedInstanceState
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            gettingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // gettingTrackItem is written to the Bundle only when it is non-null, so a missing key
            // here means that no fetch was pending.
            if (gettingTrackItem != null) {
                resuming = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restores the title text right away, so the controls show the last status before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Load, build or wait for the playlist
        refreshPending = false;
        // While the manager is still loading or expanding, the activity starts no new request and
        // waits for its broadcast. On a fresh start it still computes expandability, so the
        // refresh action is offered.
        if (Audio296509_PlaylistManager.isLoadingOrExpanding(this)) {
            // After recreation these flags come from the Bundle instead, so they are recomputed
            // only when no state was saved.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio296509_track_types,
                        R.array.Audio296509_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If PlaylistManager still busy, show progress on the refresh menu item
            if (Audio296509_PlaylistManager.isExpanding(this)) {
                // Only an active expansion shows the refresh progress. A plain load keeps the menu
                // item collapsed.
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296509_track_types,
                    R.array.Audio296509_track_files);
            // An expandable playlist is not built here. The manager loads the saved copy, or
            // reports PLAYLIST_NOT_LOADED, in which case the receiver calls expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 24*60*60*1000 = 86,400,000 ms, which is one day. It drops to
                // 0 when track info is showing or a fetch was in progress when the state was
                // saved.
                loadPlaylistIfStale(showingTrackInfo || resuming ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path string is set in expandPlaylist, and the two must agree for the
                // built lists to describe the same playlist.
                expander.path = "Audio296509/playlist_778781_674900_296509";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio296509_track_files, R.array.Audio296509_track_titles,
                        R.array.Audio296509_track_descriptions, R.array.Audio296509_track_types);
                // The stored shuffle and repeat modes are copied onto the expander before build,
                // so the new playlist starts in the user's last modes.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = this.getClass().getName();
                // refreshList then creates the adapter for this playlist and restores the saved
                // scroll position.
                playlist = tracks.build();

                // Show titles in adapter
                refreshList();
            }
        }
        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Uses the system window service to read the current rotation; rotation keeps -1 when
        // there is no default display.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Set playback control colors
        applyThemeColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back to a stopped screen refreshes the ad and, for an expandable playlist, follows
     * the manager. EXPANDED triggers a fresh expansion, SAVED triggers a reload if the copy is
     * older than one day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio296509_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The parcel is written only when a fetch is in progress, so onCreate reads null otherwise
        // and does not treat the restart as resuming.
        if (gettingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing. Otherwise the value from the last time is saved unchanged.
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
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Every start reads the player type, binds the playback and cache services if they are not
     * bound yet, and registers four broadcast receivers. It ends by refreshing the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true; // Avoid trying to bind more than once
            // Binding with BIND_AUTO_CREATE creates the service if it is not running. The intent
            // carries the start action and player type 0.
            Intent intent = new Intent("com.lantevel.ilir7band.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service has no pending flag, so cacheBound alone guards it. It stays false
        // until the cache connection callback sets it.
        if (!cacheBound) {
            bindService(new Intent("com.lantevel.ilir7band.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // A receiver is registered only when its field is null. onStop unregisters each one and
        // nulls the field, so registrations stay paired with unregistrations across start and stop
        // cycles.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.broadcast.STATE_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.ERROR");
            // The intents these filters match name a component-free action, so the DEFAULT
            // category is added to every filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantevel.ilir7band.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        // The manager's broadcasts report load, save, expansion and error outcomes for this
        // screen's playlist file.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is already bound, this shows its current progress straight away. Before
        // binding, the bar is simply disabled until the connection callback calls updateSeekBar
        // again.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and the playback state and index to the activity's
        // preferences before the screen may be killed.
        savePlaylistState();
        retaining = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Automatically save expandable playlist
        if (playlistExpandable && !Audio296509_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved on stop, unless the manager is already saving or
            // expanding, which would start a second overlapping write.
            savePlaylist();
        }

        // Stops the cache reconciliation so it does not touch cacheService after the unbind below.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // serviceBinding is cleared together with serviceBound, so the next onStart is allowed to
        // bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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
        // The cached title and seek bar views are dropped so that the next use looks them up
        // again. A null trackTitleView also makes updateSeekBar reload the now-playing title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears the deferred request; a running expansion is
        // shown again by onCreate or by the menu.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running would later post to a destroyed activity, so it is cancelled and
        // its item cleared here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 for the swatch colour means that none was extracted. The controls background then keeps
     * its layout colour, but the indicator colours are still recomputed from the title colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            // The controls container is looked up by the stub's id each time rather than cached.
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTitleColor);
    }

    /**
     * Computes activeColor and inactiveColor, then tints every control. For example, with
     * swatchTitleColor -1 and a toolbar theme set, activeColor becomes that theme's primary colour
     * and inactiveColor becomes its secondary colour.
     */
    private void applyThemeColors(int swatchTitleColor) {
        // Get color for indicators that are on
        if (swatchTitleColor == -1) {
            // A theme attribute of 0 means that no toolbar theme is set, and activeColor then
            // keeps its previous value.
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = swatchTitleColor;
        }
        // inactiveColor starts equal to activeColor and changes only when a toolbar theme supplies
        // a secondary colour.
        inactiveColor = activeColor;

        // Use attribute to get color for disabled indicators if available
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // Update view elements to use theme color
        ImageView playImage = (ImageView)findViewById(R.id.play);
        // Play, pause, previous, next and the time texts use the active colour. Shuffle and repeat
        // start inactive until updateModeIndicators repaints them for the stored modes.
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Update the UI items with the playlist titles
     */
    private void refreshList() {
        // Creates the adapter on the first call and only swaps the playlist on later calls. It
        // then scrolls to the list index saved by savePlaylistState and, if a refresh is pending,
        // starts track 0.
        if (recyclerView != null) {
            // Populate the list
            if (recyclerView.getAdapter() == null) {
                // The activity is passed three times, as the Context, the track click listener and
                // the context menu listener that the adapter calls back.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio296509));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Reads the first fully visible row saved in onPause; a missing value gives 0,
                // which is the top of the list.
                int firstItemIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstItemIndex);
                }
            }
            // Start the first track if a refresh was pending
            if (refreshPending && playlist != null && audioService != null) {
                boolean identical = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 plays when the service is stopped, or when
                // it is paused on a different playlist. A service paused on this same playlist
                // keeps its position.
                if (audioService.isStopped() || audioService.isPaused() && !identical) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity's own preferences. refreshList later reads the row back as listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example on an empty list,
            // and position 0 is saved instead.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh action view to show progress once the menu exists. Before that it only
     * sets startProgressWhenReady, which onCreateOptionsMenu acts on.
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
     * Collapses the progress view and cancels any deferred request, so a menu built later does not
     * show progress again.
     */
    void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts the Blinker, which then runs the toggle Runnable defined above.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only once the time view has been found, and forces the view visible so the time does
     * not stay hidden after an off phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if needed, then sets it and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both modes come from preferences, so the icons follow the stored setting rather than the
     * playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service assigns to that uri.
     */
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Receives the cache service's status broadcasts. A finished download that was flagged for
     * autoplay starts playing, and every broadcast redraws the list rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track downloaded for playing is played once it is in the cache. Every broadcast
            // redraws the list, which shows each track's cache state.
            String action = intent.getAction();
            // The autoplay check applies only to DOWNLOADED and ALREADY_IN_CACHE. STATUS_CHANGE
            // and LOADED only redraw the list.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            } else if ("com.lantevel.ilir7band.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }
    }

    /**
     * Receives the playlist manager's outcomes. Loaded and expanded lists replace the activity's
     * playlist, a failed load starts an expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Decides whether the service is handed the new playlist at the end of the loaded and
            // expanded branches.
            boolean playlistChanged = true;

            String action = intent.getAction();
            if ("com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only update the service if it does not hold a different playlist
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    // The flag becomes false when no service is bound, or when the service holds a
                    // playlist that isn't the same as the current one.
                    playlistChanged = false;
                }

                // Get current shuffle and repeat settings before updating playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the playlist is swapped, so the new list inherits the
                // current shuffle and repeat setting rather than whatever the manager stored.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Retrieve new playlist from manager
                Playlist newPlaylist = Audio296509_PlaylistManager.getCurrentPlaylist();

                // A null playlist from the manager leaves the screen and the service unchanged.
                if (newPlaylist != null) {
                    // Update adapter and save
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the new list with its current track kept, before the
                    // adapter is refreshed to show it.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Apply shuffle and repeat settings
                    updateModeIndicators();

                    // A freshly loaded list is saved back straight away, so the stored file
                    // carries the current modes.
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                    updateSeekBar();

                    // Restores the blinking time when the service sits paused on this playlist
                    // after the swap.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was available, so the list is rebuilt from the resource
                // arrays, and the manager saves it once expanded.
                expandPlaylist();
            } else if ("com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Only update the service if it does not hold a different playlist
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    // The same rule as in the loaded branch. Unlike that branch, this one does not
                    // call savePlaylist, because the expand request already asked the manager to
                    // save.
                    playlistChanged = false;
                }

                // Get current shuffle and repeat settings before updating playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Retrieve new playlist from manager
                Playlist newPlaylist = Audio296509_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Update activity and service playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Apply shuffle and repeat settings
                    updateModeIndicators();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                }

                // Hide the Refresh action progress
                hideRefreshItem();
            } else if ("com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name. Enum.valueOf throws
                // IllegalArgumentException for any other string.
                String statusString = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error hides the refresh progress; other error statuses
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            // Hide the Refresh action progress
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives playback broadcasts and updates the controls, but only while the service is playing
     * this screen's playlist. Broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update the AudioPlayer status
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.lantevel.ilir7band.extra.STATE");
                    intent.getIntExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState constant name for valueOf to
                    // succeed.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // During preparation the pause button is shown and the bar is reset,
                            // so the controls react before audio starts.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // Reset progress bar and timers
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // The title is blanked on stop unless it already shows the no-track
                            // text, so a stopped player does not keep naming the last track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar reads the new duration and restarts the once-a-second
                            // progress loop.
                            updateSeekBar(); // Show playback progress
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            // Show play button when paused
                            updatePlayPauseButtons(false);
                            // A paused player shows the play button and blinks the elapsed time.
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Reload the list items in order to refresh streaming/cache indicators
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Each state change redraws the rows, so their streaming and cache indicators
                    // follow the new state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lantevel.ilir7band.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Update the progress bar and timers
                        int currentPosition = intent.getIntExtra("com.lantevel.ilir7band.extra.SEEK_POSITION", 0);
                        // The broadcast carries its own position, so the bar follows seeks made
                        // elsewhere without asking the service.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String statusTitle = intent.getStringExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT");
                    // A null or empty now-playing text is shown as the no_track string.
                    if (statusTitle == null || statusTitle.length() == 0) {
                        statusTitle = getString(R.string.no_track);
                    } else {
                        // Use blank title if service is stopped and this is a duplicate status
                        if (audioService != null) {
                            // A new text that arrives while the service is stopped is shown as
                            // blank, unless the current status is already the no_track text.
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        statusTitle = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(statusTitle);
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
     * The manager service decides staleness. It gets the playlist file name and the maximum age in
     * milliseconds, and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Delegate playlist loading to PlaylistManager
        Intent loadIntent = new Intent("com.lantevel.ilir7band.Audio296509.PlaylistManager.action.LOAD",
                null, this, Audio296509_PlaylistManager.class);
        // The load, save and expand requests all name the same file, so whatever one of them
        // writes the others can read.
        loadIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296509_playlist.json");
        loadIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds a playlist with the path and modes but no tracks, registers it with the manager, and
     * sends the resource array ids the manager uses to expand it. It asks for a save afterwards
     * and shows the refresh progress.
     */
    private void expandPlaylist() {
        // Delegate playlist expansion to PlaylistManager
        Intent expandIntent = new Intent("com.lantevel.ilir7band.Audio296509.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio296509_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio296509/playlist_778781_674900_296509";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        // The manager reads the playlist from this static slot, so it must be set before
        // startService delivers the expand request.
        Audio296509_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only resource ids travel in the intent; the manager reads the file, title, description
        // and type arrays itself.
        expandIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio296509_track_files);
        expandIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio296509_track_titles);
        expandIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio296509_track_descriptions);
        expandIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio296509_track_types);
        expandIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296509_playlist.json");
        expandIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshItem();
    }

    /**
     * Hand a newly loaded playlist to the service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Moves the service's current track into the new list before handing that list over. The
        // steps are: find the service's current item, look it up in the new list, set that index,
        // and copy the playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // When the service's list equals the one the activity held, no index transfer is
                // attempted. If it isn't the same playlist as the new one, the method returns and
                // the service is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when the item at that index is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by uri.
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
                    // An index that is not valid, such as -1 when the track is missing from the
                    // new list, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state keeps a paused or playing status on the new list, so
                // savePlaylistState records the right value.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service that had no playlist at all receives the new list directly, without any
            // index transfer.
            audioService.setPlaylist(newPlaylist);
            audioService.skipCount = 0;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296509.PlaylistManager.action.SAVE",
                null, this, Audio296509_PlaylistManager.class);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296509_playlist.json");
        // The manager reads the playlist from this static slot when it handles SAVE, so the slot
        // must be filled before startService is called.
        Audio296509_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns true for actions handled here and otherwise defers to the superclass. The shuffle
     * entries leave handled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // Example: a prepared service playing "Song" whose current item is shareable gives
                // the listening_to text for "Song", followed by a space and the item's uri.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                shareText = getString(R.string.listening_to, title);
                            }
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // With nothing to describe, the share text names the app through listening_to and
                // AppInfo.getName.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // Stop is sent as an Intent to the service class, using the action name the service
            // reports.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The repeat entries are handled only while a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position first, then rebuilds the playlist through the manager and
            // shows the refresh progress.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the options menu, then pins or removes Share and keeps or removes Refresh. A
     * refresh progress request that arrived before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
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
        // The refresh item is kept only for expandable playlists, and refreshMenuItem is kept as a
        // reference so the show and hide calls can reach it later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the submenu entries that match the stored modes each time the menu is shown, so the
     * checks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL is shown as shuffle on.
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        item = submenu.findItem(R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                    default:
                        item = submenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int modeItem;
                switch (currentMode) {
                    case ONE_TRACK:
                        modeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItem = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        modeItem = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(modeItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the shuffle mode from preferences, which return SEQUENTIAL when no mode is stored yet.
     * The fallback to the playlist, then the service, then SEQUENTIAL is used only when no
     * preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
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
     * Works like getShuffleMode: a missing preference gives OFF, and the playlist, then the
     * service, then OFF are used only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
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
     * Applies the mode to the local playlist and to the service's playlist, repaints the
     * indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when there is no local list, or when
        // hasSameShuffle reports that the two lists differ.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameShuffle(playlist))) {
                // If playlists don't contain same items, shuffle the service playlist as well
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored name is what getShuffleMode reads back, so the indicator, the menu
                // and the next start all follow this value.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told first, then the local list is updated, the indicator repainted and the
     * mode stored. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to the active colour. SEQUENTIAL also resets the shuffle
     * drawable before tinting it with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and OFF share the repeat drawable and differ only in tint. ONE_TRACK uses the
     * repeat-one drawable with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace its text instead of queueing one
     * toast per click.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The group id of each entry selects the action, and its item id carries the list position
     * that onContextItemSelected reads back. Entries are added only for a valid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only for an existing item. A null item gets the
                    // generic menu title but still the sound and share entries.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs telephony; notification and alarm sounds do not.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Remote files can be downloaded into the cache and deleted from it.
                if (item != null && item.isCacheable()) {
                    // Groups 11, 12, 13 and 19 are download-and-play, download, cancel download
                    // and delete download.
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE makes this method
     * return false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    /**
     * Dispatches on the group id, using the item id as the list position. Item id -1 goes to the
     * superclass, unknown groups return the superclass result, and every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Each sound type writes its choice directly when system settings may be written.
                // Otherwise it first asks the user to grant that ability, and onActivityResult
                // resumes the action.
                case SET_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(SET_RINGTONE, position);
                        } else {
                            requestWriteSettings(SET_RINGTONE, position);
                        }
                    }
                    break;
                case SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                // showDialog runs onCreateDialog the first time and onPrepareDialog every time;
                // onPrepareDialog starts the fetch for gettingTrackItem.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.mediaType.isLiveStream();
                            gettingTrackItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Uses describeItem and falls back to the app name; a missing item or playlist
                // shows a toast and no share sheet.
                case 4: // Share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String shareText = describeItem(item1);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // When the cache service is bound, it downloads directly. Otherwise a DOWNLOAD
                // intent with AUTOPLAY true is started, and AudioCacheServiceReceiver plays the
                // track once DOWNLOADED or ALREADY_IN_CACHE arrives. Live streams are never
                // downloaded.
                case 11:
                    // Download and play clicked on list item
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isCacheable()) {
                                if (!item1.mediaType.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(item1.uri, false, true);
                                    } else {
                                        final Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", item1.uri);
                                        intent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                // The same as group 11 without autoplay, so the track is only stored in the cache.
                case 12:
                    // Download clicked on list item
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isCacheable()) {
                                if (!item1.mediaType.isLiveStream()) {
                                    if (cacheService != null) {
                                        // Only download the cache item
                                        cacheService.download(item1.uri, false, false);
                                    } else {
                                        final Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", item1.uri);
                                        intent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13: // Cancel download clicked on list item
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play through playTrackAt, which sets the current index and
                // sends the play Intent.
                case 14: // Play clicked on list item
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Play from cache clicked on list item
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause clicked on list item
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current item of the playlist
                        // the service is playing.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(position);
                        if (isCurrent) {
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop clicked on list item
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(position);
                        if (isCurrent) {
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the service's current item, playback seeks to 0 and the cached progress is
                // reset. For any other item, only the cached progress is reset, which needs the
                // cache service. The rows are redrawn whenever something changed.
                case 18: // Reset the position of the list item
                    if (audioService != null && playlist != null) {
                        boolean updateView = false;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(position);
                        if (isCurrent) {
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                            audioService.seekTo(0);
                            updateView = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                                updateView = true;
                            }
                        }
                        if (updateView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound service, or sends a DELETE intent to start the cache
                // service when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // Delete clicked on list item
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                final Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * For the info dialog, it fills the title and shows or hides each section. For the progress
     * dialog, it starts the background fetch whose callback opens the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info views are filled only while showingTrackInfo is set and the view
                // exists, so an old dialog shown again keeps its last content.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text. Each later
                        // section is hidden entirely, with its heading and line, when its text is
                        // empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist
                    View vw = trackInfoView.findViewById(R.id.artist_heading);
                    View ln = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (vw != null) {
                            vw.setVisibility(View.VISIBLE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vw != null) {
                            vw.setVisibility(View.GONE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    vw = trackInfoView.findViewById(R.id.album_heading);
                    ln = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (vw != null) {
                            vw.setVisibility(View.VISIBLE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vw != null) {
                            vw.setVisibility(View.GONE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    vw = trackInfoView.findViewById(R.id.year_heading);
                    ln = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (vw != null) {
                            vw.setVisibility(View.VISIBLE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vw != null) {
                            vw.setVisibility(View.GONE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    vw = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ln = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (vw != null) {
                            vw.setVisibility(View.VISIBLE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vw != null) {
                            vw.setVisibility(View.GONE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    vw = trackInfoView.findViewById(R.id.description_heading);
                    ln = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (vw != null) {
                            vw.setVisibility(View.VISIBLE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted, so it runs after the description text has
                                // been laid out and the restored offset can take effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (vw != null) {
                            vw.setVisibility(View.GONE);
                        }
                        if (ln != null) {
                            ln.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Each time this dialog is prepared, a new fetch starts for gettingTrackItem. Every
            // path ends in showTrackInfo or in removing the dialog.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem trackItem = gettingTrackItem;
                if (trackItem != null) {
                    if (trackItem.mediaType.isLiveStream()) {
                        // A live stream is fetched only when isNewHtml allows it. A uri equal to
                        // lastBadHtml gets empty info straight away.
                        if (isNewHtml(trackItem.uri)) {
                            // Processing takes time and needs to be done in the background
                            gettingTrackItem = trackItem;
                            MetadataFetchTask.ResolveListener callback = new MetadataFetchTask.ResolveListener() {
                                @Override
                                public void onResolved(TrackInfo2 stream) {
                                    showTrackInfo(trackItem, stream);
                                }
                            };
                            MetadataFetchTask remoteTask = new MetadataFetchTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        // Processing may take time
                        gettingTrackItem = trackItem;
                        Audio296509_TrackInfoListener callback = new Audio296509_TrackInfoListener(this, trackItem);
                        // Asset tracks are read from an AssetFileDescriptor. A non-empty playlist
                        // folder is prefixed, so folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String pathToFile = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    pathToFile = folder + "/" + pathToFile;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathToFile)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(trackItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask streamTask = new RemoteInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // A null item cannot be described; the dialog is removed and an error is shown
                    // in a posted Runnable that runs after this callback returns.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio296509.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. The progress dialog cancels the fetch when dismissed by back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the dialog with OK or back clears showingTrackInfo, so
                                // it is not shown again after recreation.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling removes the dialog, so the next request creates a fresh one;
                        // with no task running, cancel does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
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
    }

    /**
     * Stores the title in statusText for saving and shows it in the title view, looking the view
     * up if onStop cleared it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Checks the conditions in order: external storage mounted, a playlist, a valid item, not a
     * live stream, and telephony for a ringtone. It then hands the item, folder and type to
     * SetRingtoneService; each failed check shows its own toast.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Example: a device without telephony asking for TYPE_RINGTONE gets the
                        // unable_to_set_ringtone_on_wifi toast, while notification and alarm types
                        // go ahead.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings used in error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)", a shareable item appends " " and its uri, and the result is wrapped in
     * listening_to.
     */
    private String describeItem(AudioItem podcastItem) {
        String name = "";
        if (podcastItem != null) {
            name = podcastItem.title;
            if (name != null && name.length() > 0) {
                String artist = podcastItem.artist;
                String album = podcastItem.album;
                String year = podcastItem.year;
                boolean darg = artist != null && artist.length() > 0;
                boolean balb = album != null && album.length() > 0;
                boolean dyea = year != null && year.length() > 0;
                // Only non-empty fields go inside the parentheses, separated by ", ", and the
                // parentheses are left out when all three are empty.
                if (darg || balb || dyea) {
                    name += " (";
                    if (darg) {
                        name += artist;
                        if (balb) {
                            name += ", " + album;
                        }
                        if (dyea) {
                            name += ", " + year;
                        }
                    } else if (balb) {
                        name += album;
                        if (dyea) {
                            name += ", " + year;
                        }
                    } else if (dyea) {
                        name += year;
                    }
                    name += ")";
                }
                if (podcastItem.isShareable()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += podcastItem.uri;
                }
            } else {
                // An item without a title is described by its uri, or by an empty string when it
                // has no uri either.
                String uri = podcastItem.uri;
                if (uri != null && uri.length() > 0) {
                    name = podcastItem.uri;
                } else {
                    name = "";
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Records the pending action, then writes straight away if storage permission is granted.
     * Otherwise it asks for the permission, first showing a rationale dialog when the system
     * suggests one; onRequestPermissionsResult continues with the recorded position.
     */
    private void saveWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestItem = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks again only on OK; cancel, back or any other button clears
            // the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio296509.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The request code selects the sound type passed to setRingtone, and the pending
            // action is cleared once it has been carried out.
            switch (requestCode) {
                case SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestItem = -1;
        }
    }

    /**
     * Records the pending action and explains why settings access is needed. OK opens the system
     * screen for write-settings access, and onActivityResult resumes the action when the screen
     * returns.
     */
    private void requestWriteSettings(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package uri opens the system settings page for this app;
                                // result code 50 marks the reply in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lantevel.ilir7band"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestItem = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the settings screen, the saved action runs through the storage permission
        // check if writing is now allowed. Otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1) {
                    if (permissionRequestItem != -1) {
                        saveWithPermission(permissionRequestCode, permissionRequestItem);
                    }
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before Android M no special access was needed to write system settings, so the result stays
     * true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The permission request code matches the sound type, and the position comes from
     * permissionRequestItem. A denied or empty grant does nothing, and every outcome clears the
     * pending action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestItem = -1;
    }

    /**
     * One listener serves both buttons; the handlers tell OK from Cancel by the button constant
     * they receive.
     */
    private void showConfirmDialog(String description,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(description)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * False when there is no service or playlist. Otherwise true when isSamePlaylist matches the
     * service's playlist; most playback updates on this screen depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Start playing the clicked audio item
     */
    private void playTrackAt(int position) {
        // Update playlist currentIndex
        if (playlist != null) {
            // The index is set on the local playlist first, and the service receives that list
            // below.
            playlist.setCurrentIndex(position);
        }

        // The track is read through the adapter. Without an adapter, a track or a bound service,
        // nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }
        if (track != null && audioService != null) {
            // The service gets the local list and then a play Intent carrying the index, so it
            // plays from the list the user clicked.
            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
            audioService.setPreserveState(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null; // Allow time display to initialize

            // Make sure AudioService is bound
            if (!serviceBound) {
                // The play Intent is reused for binding; serviceBinding is set as in onStart so
                // that onStart does not bind a second time.
                serviceBinding = true; // Avoid trying to bind more than once
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks up the seek bar again on every call. For this screen's playlist it enables the bar,
     * shows duration, position and title, restarts the progress loop and wires seeking; for any
     * other playlist it disables the bar.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before the player is prepared only the progress is zeroed; duration and times
                // wait for a later call.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position or no duration, and the text shows
                    // 0:00 instead.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progressUpdater, which keeps reposting itself while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one each call. Only changes made by the
                // user seek, and the service seeks only when it plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's current playing state once the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows pause only while playing this playlist. Example: isPlaying true but the service on
     * another playlist shows play; in every case exactly one of the two buttons stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes each control by view id. Play, pause and stop go to the service, previous and next go
     * to the service or move the local index, and the indicator buttons change the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Make sure service player uses current playlist, before inspecting index
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play request carries the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * True for a non-null uri that differs from lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called from fetch callbacks that may run off the UI thread. It clears the fetch state at
     * once and posts the dialog work to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Stream info is used when it is non-null and not the instance returned by
                    // TrackInfo2.empty(); otherwise only the item's title is shown.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        String station = info.getSongTitle();
                        // A non-empty song title from the stream is added below the track title
                        // after a blank line.
                        if (station.length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + station;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the listener block line by line: online or offline (online is any
                        // non-zero value), current and unique listeners, peak, maximum and
                        // bitrate, joined with the system line separator.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineBreak
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so their sections are hidden; the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so that onPrepareDialog fills the info
                    // views.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Walks the playlist off the main thread once per cache service connection. It releases
     * temporary cache files that are not kept, starts queued downloads and corrects stale playing
     * states, and reports whether anything changed.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set before execute by the cache connection; all service and playlist access goes through
         * this reference.
         */
        Audio296509 activity;

        @Override
        protected final Boolean doInBackground(Object... arguments) {
            boolean updated;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // These are the two cache settings: whether finished files are kept for reuse, and
                // whether queued items download automatically.
                boolean enableStreamingCaches = CacheSettings.isFileCheckEnabled();
                boolean autoDownload = CacheSettings.isQueueDownloadEnabled();
                if (activity.audioService != null) {
                    // Only when the service plays this playlist is its current item used;
                    // otherwise AudioItem.empty() is the value each item is compared with.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentPlaylistItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.getCount();
                    updated = false;
                    // Each pass checks isCancelled, so onStop's cancel ends the walk early.
                    for (int x = 0; x < len && !isCancelled(); x++) {
                        AudioItem playlistItem = activity.playlist.getItem(x);
                        if (playlistItem != null) {
                            String playlistURI = playlistItem.uri;
                            boolean itemIsCurrent = playlistItem.isSameAs(currentPlaylistItem);
                            // If there is a corresponding cache item manage temporary and state...
                            if (activity.cacheService.hasItem(playlistURI)) {
                                // An item that is done but not kept, either because keeping is off
                                // or because no file exists in the cache, is reset to not done.
                                CacheItem cacheItem = activity.cacheService.getItem(playlistURI);
                                // Release a temporary cache file that is not kept
                                if (cacheItem.done && !(enableStreamingCaches && activity.isCached(playlistURI))) {
                                    activity.cacheService.setDone(playlistURI, false);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic download on, a queued item is downloaded unless
                                // it is not cacheable or is a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download queued item
                                    if (playlistItem.isCacheable() && !playlistItem.mediaType.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !itemIsCurrent)) {
                                    // Change state of stale Playing or Streaming item
                                    activity.cacheService.setStatus(playlistURI, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING state on an item that is not the
                                    // service's current one is set to STOPPED.
                                    updated = true;
                                }
                            }
                            // Item is being processed by service
                            if (isCurrentPlaylist && itemIsCurrent) {
                                // The service's current item gets STREAMING or PLAYING while
                                // playing, PAUSED while paused, and no change otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(playlistURI, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(playlistURI, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(playlistURI, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service bound, only temporary cache files are released; no
                    // states or downloads change.
                    int len = activity.playlist.getCount();
                    updated = false;
                    for (int x = 0; x < len && !isCancelled(); x++) {
                        AudioItem playlistItem = activity.playlist.getItem(x);
                        if (playlistItem != null) {
                            String playlistURI = playlistItem.uri;
                            // Release a temporary cache file that is not kept
                            if (activity.cacheService.hasItem(playlistURI)
                                    && activity.cacheService.getItem(playlistURI).done
                                    && !(enableStreamingCaches && activity.isCached(playlistURI))) {
                                activity.cacheService.setDone(playlistURI, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // The rows are redrawn only for a task that was not cancelled, found changes and still
            // has a list to refresh.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
