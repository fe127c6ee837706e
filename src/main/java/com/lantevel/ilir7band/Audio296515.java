/*
 * Shows a playlist of audio tracks and drives an audio playback service and an audio cache service
 * from it. onStart binds both services and registers four broadcast receivers, and onStop undoes
 * all of it, so the service fields and receivers are only live between those two calls. The
 * playlist is either built at once from parallel string-array resources or, when expandable,
 * loaded or expanded by Audio296515_PlaylistManager, which hands the result back through its
 * static current playlist and a broadcast. Broadcasts from the playback service keep the seek bar,
 * time labels, title, play/pause buttons and blinking paused state in step. Track context menus
 * lead to track info dialogs, setting a track as ringtone, notification or alarm sound after
 * permission checks, sharing, and cache download or delete. Shuffle and repeat modes persist in
 * shared preferences and are copied into both the local and the service playlist.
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
 * Acts as the click listener for the control buttons and as both the track click and context menu
 * listener that setupList passes to the PlaylistAdapter.
 */
public class Audio296515 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnTrackClickListener,
                   PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo.getId, and the share code uses it
     * to get the app name when there is no better share text.
     */
    int appVariant = -1;
    /**
     * Tone request waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm, the same
     * numbers used as permission request codes; -1 means nothing is pending, and each outcome path
     * resets it to -1.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track whose tone request is pending, or -1; set together with
     * pendingType and cleared together with it.
     */
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start as the same default and are replaced in applyToolbarColors; textColor
     * marks active controls and accentColor marks inactive shuffle and repeat indicators.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding is set as soon as
     * bindService is issued so that onStart does not bind a second time before the connection
     * arrives; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Last text put in the title view; saved in the instance state and compared with the no_track
     * string when playback stops.
     */
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheUpdateTask cacheUpdateTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of the track info dialog (id 2) and survive recreation
     * through onSaveInstanceState; trackInfoScrollY keeps the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers set it back to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * Non-null while the progress dialog (id 3) is fetching info for this item; it is also the
     * item whose info is fetched when that dialog is prepared.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream URI equal to this string is not fetched again; isNewHtml compares against it,
     * and it is carried across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that Audio296515_PlaylistManager has to
     * load or expand, rather than one built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is started once the service connects or setupList runs; onCreate
     * sets it false.
     */
    private boolean refreshOnConnect;
    private boolean instanceRetained;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, present only when needRefreshAction is true; startRefreshAnimation
     * needs it to show the progress action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation was requested before the options menu existed, so
     * onCreateOptionsMenu can start it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; used to
     * defer dialog removal and display.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private Playlist.PlaylistLoader playlistLoader;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int lastRotation = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Connection for the playback service; on connect it reconciles this screen's playlist with
     * the one the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference points at the
            // AudioService instance.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // The blinker alternates the elapsed-time view between visible and invisible. It is
            // started for a paused service that is already connected.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Three cases: the service has no tracks and gets this playlist; the service already
            // plays the same playlist and this screen adopts the service's instance so the current
            // index and state match; otherwise the service keeps its own list.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    audioService.setPreserveState(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.skipCount = 0;
                    audioService.setPreserveState(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Set only when a refresh asked for automatic playback; track 0 is started once
                // and the flag is cleared so a later reconnect does not restart it.
                if (refreshOnConnect) {
                    playTrack(0);
                    refreshOnConnect = false;
                }
            }
            // Indicators are drawn from the persisted modes, not from the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service; once connected it selects this activity's cache file and
     * starts a CacheUpdateTask to reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("Audio296515_cache.dat");
            cacheUpdateTask = new CacheUpdateTask();
            // The task reads this activity's playlist and service fields, so the reference must be
            // set before execute.
            cacheUpdateTask.activity = Audio296515.this;
            cacheUpdateTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The loader reference is dropped with the cache service.
            playlistLoader = null;
        }
    };
    /**
     * Each tick flips blinkOn after applying it, so the elapsed-time view alternates visible and
     * invisible, which marks a paused track.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = (!blinkOn);
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time every 1000 ms and reposts itself only while the
     * service reports playing, so it stops on its own after pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playbackPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the time label then
                    // shows "0:00".
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTime(TimeFormatter.format(playbackPosition));
                    } else {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296515_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio296515_activity_title);
        // Inflates the player controls into the stub; with NO_ID the inflated view keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not already cached, as updateControls also fills these
        // fields.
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
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The adapter is attached later by setupList, once a playlist exists.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // -1 marks the variant id as not yet fetched.
        if (appVariant == -1) {
            appVariant = AppInfo.getId(this);
        }
        boolean showingDialog;
        // Restores the dialog and refresh state written by onSaveInstanceState, with the same
        // keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch in progress counts as a shown dialog as much as the info dialog
            // itself.
            showingDialog = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last title so it shows before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }
        refreshOnConnect = false;
        // When the manager is already loading, a second request is not sent; the broadcast from
        // the running load will deliver the playlist.
        if (!Audio296515_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio296515_track_types,
                                                       R.array.Audio296515_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload immediately if a track info dialog is being restored.
                loadPlaylist((!showingTrackInfo && !showingDialog) ? 86400000L : 0L);
            } else {
                // A plain playlist is built at once from the four parallel arrays of files,
                // titles, descriptions and types, with the persisted shuffle and repeat modes,
                // then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio296515/playlist_778781_674900_296515";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                                                                             R.array.Audio296515_track_files,
                                                                             R.array.Audio296515_track_titles,
                                                                             R.array.Audio296515_track_descriptions,
                                                                             R.array.Audio296515_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                setupList();
            }
        } else {
            // With a load already running, only a fresh start recomputes whether the playlist is
            // expandable; after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                               R.array.Audio296515_track_types,
                                                                               R.array.Audio296515_track_files);
            }
            // Restarts the spinner for an expansion that outlived the previous instance.
            if (Audio296515_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 is the same int as 0xffffffff, so applyToolbarColors takes the text colour from the
        // toolbar theme.
        applyToolbarColors(-1);
    }
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the local playlist to the service and starts the current index, or 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX",
                                    currentIndex);
                    intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE",
                                    0);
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
                // With the service on this playlist the service moves the track; otherwise only
                // the local current index changes and the list is redrawn to show it.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states; any mode other than SEQUENTIAL is turned to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel keeps the dialog from being shown
                            // again after recreation.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch task and discards the dialog with
                // removeDialog, so the next showDialog(3) builds and prepares it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional field shows its heading, divider line and text only when its value is
            // non-empty, and hides all three with GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scroll to the original position after showing the content.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posting delays the scroll until the dialog has laid out the new text.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch starts on each preparation of dialog 3, reading the item stored by the
            // context menu handler or restored from the saved state.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.mediaType.isLiveStream()) {
                    // A live stream URI equal to lastBadHtml is not fetched again and gets an
                    // empty TrackInfo2 straight away.
                    if (isNewHtml(item.uri)) { // New HTML; get metadata.
                        trackInfoItem = item;
                        // The metadata result goes straight to showTrackInfo with this item.
                        MetadataFetchTask.ResolveListener callback = new MetadataFetchTask.ResolveListener() {
                            @Override
                            public void onResolved(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty()); // No point in re-getting the
                                                                // metadata.
                    }
                } else { // Not a live stream; check for an asset.
                    // Asset and remote info both report through an Audio296515_TrackInfoListener
                    // for this item.
                    trackInfoItem = item;
                    MetadataListener callback = new Audio296515_TrackInfoListener(Audio296515.this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets inside a playlist folder are opened by folder-relative path:
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(getAssets().openFd(filename));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } // The item is a non-live stream.
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // The refresh item stays only for expandable playlists; if a refresh started before the
        // menu existed, its animation starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this, audioService.getClass()));
            }
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items count as handled only when a playlist exists; setRepeatMode itself
            // accepts a null playlist.
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.refresh) {
            // Refresh saves the list position first, then rebuilds the playlist through the
            // manager.
            handled = true;
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            // This screen only answers the go-to-current-track item with a no_current_track toast.
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.share) {
            handled = true;
            Intent share = null;
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if ((item2 != null) && item2.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item2.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                text = getListeningText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getName(this, appVariant));
            }
            share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(share);
        }
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        // A pause clears the retained flag that onRetainCustomNonConfigurationInstance sets.
        instanceRetained = false;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                                    R.id.shuffle_mode_off :
                                                    R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Starts at the OFF item so a mode not matched by the switch still checks an item.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    granted = true;
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    granted = true;
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    granted = true;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        if (granted) {
            int type = 0;
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    break;
            }
            setAudioAs(pendingIndex, type);
        }
        // Pending state is cleared after every result, granted or not, including codes passed on
        // to the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio296515_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it is stored only while the info
        // dialog is shown.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) { // Not bound and not currently binding.
            serviceBinding = true;
            // The START action intent binds the playback service with player type 0 and creates it
            // if needed.
            Intent intent = new Intent("com.lantevel.ilir7band.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.lantevel.ilir7band.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The playback receiver gets state, now-playing text, position, track and error
        // broadcasts; AudioServiceReceiver only acts on them while the service plays this
        // playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lantevel.ilir7band.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lantevel.ilir7band.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lantevel.ilir7band.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }
        // The playlist manager reports load, save, expand and error results here;
        // PlaylistManagerReceiver swaps the playlist in.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Before the service connects this only disables the seek bar; onServiceConnected calls it
        // again.
        updateSeekBar();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio296515_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound) {
            // Unbinding clears serviceBinding too, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached title view makes the next updateSeekBar set the title from the
        // service again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void onToolbarSwatchReady(int background, int bodyText) {
        if (background != 0xffffffff) {
            toolbarColor = background;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The body colour goes on to applyToolbarColors, where 0xffffffff means use the theme
        // colour instead.
        applyToolbarColors(bodyText);
    }
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        // An invalid index adds no items at all; an index with no item keeps a generic title but
        // no info entry.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP_ID,
                         index,
                         0,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a telephony radio.
            if (showRingtoneMenu && hasPhoneFeature()) {
                menu.add(AUDIO_RINGTONE_MENU_GROUP_ID,
                         index,
                         0,
                         R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(AUDIO_NOTIFICATION_SOUND_MENU_GROUP_ID,
                         index,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(AUDIO_ALARM_SOUND_MENU_GROUP_ID,
                         index,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(CONTENT_SHARE_MENU_GROUP_ID,
                         index,
                         0,
                         R.string.audio_context_menu_share);
            }
            // Remote files can be downloaded into the cache and deleted from it.
            if (item != null && item.isCacheable()) {
                menu.add(TRACK_DOWNLOAD_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(TRACK_DOWNLOAD_ONLY_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_download);
                menu.add(TRACK_CANCEL_DOWNLOAD_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(TRACK_DELETE_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled = false;
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case TRACK_CONTEXT_MENU_GROUP_ID:
                    handled = true;
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Group 15 plays the track the same way as TRACK_CONTEXT_MENU_GROUP_ID.
                case 15:
                    handled = true;
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Opening dialog 3 starts the info fetch for the item stored here, in
                // onPrepareDialog.
                case TRACK_INFO_MENU_GROUP_ID:
                    handled = true;
                    if (playlist != null) {
                        AudioItem itemInfo = playlist.getItem(index);
                        if (itemInfo != null) {
                            itemInfo.mediaType.isLiveStream();
                            trackInfoItem = itemInfo;
                            showDialog(3);
                        }
                    }
                    break;
                // Pause, stop and reset act only when the service plays this playlist and the
                // chosen index is its current track.
                case TRACK_PAUSE_MENU_GROUP_ID:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(index)) {
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                            startService(new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case TRACK_STOP_MENU_GROUP_ID:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrent(index)) {
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                            startService(new Intent(audioService.getStopAction(),
                                                    null,
                                                    this, audioService.getClass()));
                        }
                    }
                    break;
                // Reset seeks the playing track to 0 and sets its stored cache progress to 0; for
                // a track not playing only the cache progress is reset, and the list is redrawn
                // when either happened.
                case TRACK_RESET_MENU_GROUP_ID:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean playService = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                               playlist.isCurrent(index));
                        if (playService) {
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        if (playService || (cacheService != null)) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case AUDIO_RINGTONE_MENU_GROUP_ID:
                    handled = true;
                    // Impossible to handle a click on an invisible option
                    if (showRingtoneMenu) {
                        // Without write-settings permission the system settings page is opened
                        // first; onActivityResult resumes the request when the user returns.
                        if (canWriteSettings()) {
                            setToneWithPermission(1,
                                                  index);
                        } else {
                            requestWriteSettings(1,
                                                 index);
                        }
                    }
                    break;
                case AUDIO_NOTIFICATION_SOUND_MENU_GROUP_ID:
                    handled = true;
                    // Impossible to handle a click on an invisible option
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setToneWithPermission(2,
                                                  index);
                        } else {
                            requestWriteSettings(2,
                                                 index);
                        }
                    }
                    break;
                case AUDIO_ALARM_SOUND_MENU_GROUP_ID:
                    handled = true;
                    // Impossible to handle a click on an invisible option
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setToneWithPermission(3,
                                                  index);
                        } else {
                            requestWriteSettings(3,
                                                 index);
                        }
                    }
                    break;
                case CONTENT_SHARE_MENU_GROUP_ID:
                    handled = true;
                    // Impossible to handle a click on an invisible option
                    if (showShareMenu) {
                        // Share text for one track comes from getListeningText; the intent is only
                        // sent when one was built.
                        if (playlist != null) { // Audio content
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String text = getListeningText(item2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                                     AppInfo.getName(this, appVariant));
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
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                // Download-and-play goes to the bound cache service or, if unbound, through a
                // DOWNLOAD intent with AUTOPLAY true; AudioCacheServiceReceiver starts the track
                // when the download or existing copy is reported.
                case TRACK_DOWNLOAD_MENU_GROUP_ID:
                    handled = true;
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        // Live streams and non-cacheable items are not downloaded.
                        if ((downloadItem != null) &&
                            downloadItem.isCacheable() &&
                            !downloadItem.mediaType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as download-and-play, with autoplay false in both the direct call and the
                // intent.
                case TRACK_DOWNLOAD_ONLY_MENU_GROUP_ID:
                    handled = true;
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if ((downloadItem != null) &&
                            downloadItem.isCacheable() &&
                            !downloadItem.mediaType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; there is no intent fallback.
                case TRACK_CANCEL_DOWNLOAD_MENU_GROUP_ID:
                    handled = true;
                    if ((playlist != null) &&
                        (cacheService != null)) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            cacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;
                // Delete uses the bound service or a DELETE intent carrying the track URI.
                case TRACK_DELETE_MENU_GROUP_ID:
                    handled = true;
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(downloadItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.lantevel.ilir7band.AudioCache.action.DELETE",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", downloadItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Check the permission explicitly instead of relying on the result code.
            if (canWriteSettings()) {
                // A pending tone continues into the storage permission step; with the settings
                // permission still missing the pending request is dropped.
                if ((pendingType != -1) &&
                    (pendingIndex != -1)) {
                    setToneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Derives textColor from the given body colour, or from the toolbar theme when it is
     * 0xffffffff, then an accent from the theme's secondary colour, and tints the controls; SRC_IN
     * replaces each icon's colour while keeping its shape.
     */
    private void applyToolbarColors(int bodyText) {
        if (bodyText == 0xffffffff) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            textColor = bodyText;
        }
        // Without a toolbar theme the accent equals the text colour.
        accentColor = textColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), textColor);
        }
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }
    /**
     * Attaches the adapter on first use and afterwards only swaps its playlist, then scrolls to
     * the row saved by savePosition under "listIndex".
     */
    private void setupList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio296515));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listPosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }
            // After a refresh, track 0 starts only when the service is stopped, or paused on a
            // different playlist that cannot simply continue.
            if (refreshOnConnect && playlist != null && audioService != null) {
                boolean canContinue = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !canContinue)) {
                    playTrack(0);
                }
                refreshOnConnect = false;
            }
        }
    }
    /**
     * Stores the text as statusText so onSaveInstanceState can keep it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * True when the service and local playlist both exist and the service's playlist is the same
     * as this one, whether or not it is playing.
     */
    private boolean isPlayingCurrent() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * Sets the local index, takes the item from the adapter and, when both the item and the
     * service exist, hands over the playlist and sends a play intent for that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
            audioService.setPreserveState(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updateSeekBar put the new track's title in.
            titleView = null;
            // audioService can remain set after onServiceDisconnected cleared serviceBound; the
            // connection is then bound again with the same play intent.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
              updateSeekBar();
            }
        }
    }
    /**
     * Null URIs count as not new, so they are never fetched.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * Result path for a finished info fetch: clears the task state at once and posts the dialog
     * swap, so the dialog work runs on the handler's thread.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final TrackInfo2 trackInfo = info;
            final AudioItem audioItem = item;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Compared by reference against TrackInfo2.empty(). Only a real result adds the
                    // stream description under the title, separated by two line breaks, and builds
                    // the five-line status block: online state, current/total listeners, peak, max
                    // and bitrate.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // With a song title "Song" for item "Radio" the dialog title becomes
                        // "Radio", two line separators, then "Song".
                        String ls = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + ls + ls + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = (((trackInfo.online != 0) ? getString(R.string.metadata_status_online) :
                                              getString(R.string.metadata_status_offline))
                                             + ls +
                                             getString(R.string.metadata_current_listeners,
                                                       trackInfo.currentListeners,
                                                       trackInfo.uniqueListeners)
                                             + ls +
                                             getString(R.string.metadata_peak_listeners,
                                                       trackInfo.peakListeners)
                                             + ls +
                                             getString(R.string.metadata_max_listeners,
                                                       trackInfo.maxListeners)
                                             + ls +
                                             getString(R.string.metadata_bitrate,
                                                       trackInfo.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }
    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track; if
     * the service's playlist is neither equal to the old local list nor the same as the new one,
     * the service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.isEqualTo(playlist) &&
                    !servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                } else {
                    // Carry the service's current track over to the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the service's
                    // current item; otherwise the item is searched in the new list by item, then
                    // by URI, e.g. not found at index 3 but found at 5 gives index 5.
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not valid in the new list, including -1, leaves the new list's
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // A service without any playlist gets the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.skipCount = 0;
        }
    }
    /**
     * Applies a shuffle mode to the local and the service playlist, persists it and optionally
     * toasts; the menu passes null so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local
                // list's, so a shared playlist keeps one order.
                if ((playlist == null) ||
                    !currentPlaylist.hasSameShuffle(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.lantevel.ilir7band.AudioActivity",
                                                             MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name under "PLAYLIST_MODE"; getShuffleMode reads it back with
                // valueOf, and commit writes synchronously.
                editor.putString("PLAYLIST_MODE",
                                 shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    /**
     * Shuffle on is tinted with the text colour; any other mode resets the icon and uses the
     * accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Reads the persisted mode, defaulting to SEQUENTIAL; the fallback chain runs only if
     * getSharedPreferences returns null, because valueOf either returns a constant or throws on an
     * unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.lantevel.ilir7band.AudioActivity",
                                                             MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                                                                             Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Sends the repeat mode to the service and local playlist, persists it under "REPEAT_MODE" and
     * optionally toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.lantevel.ilir7band.AudioActivity",
                                                             MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                                 repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    /**
     * Same lookup as getShuffleMode with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.lantevel.ilir7band.AudioActivity",
                                                             MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                                                                           Playlist.RepeatMode.OFF.name()));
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
     * ALL_TRACKS and ONE_TRACK end tinted with the text colour and different icons; OFF and
     * anything else use the plain repeat icon with the accent colour. For ALL_TRACKS the later
     * setColorFilter call decides the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this,
                                                                  R.attr.colorPrimary));
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, not a live stream, and
     * for ringtones a phone radio, then hands the item, playlist folder and type to
     * SetRingtoneService; each failed check shows its own toast.
     */
    private void setAudioAs(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if (hasPhoneFeature() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Storage permission step for a tone; pending fields are set first so the permission result or
     * dialog can resume or cancel them.
     */
    private void setToneWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request goes out only after the user confirms; the
            // request code is pendingType (1 to 3), which onRequestPermissionsResult maps back.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio296515.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With permission already held the tone is set at once, with 1, 2, 3 mapped to
            // ringtone, notification and alarm types.
            switch (type) {
                case 1:
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }
    /**
     * Asks the user to allow system settings writes and, on OK, opens the system page for this
     * package with request code 50; cancel or negative drops the pending tone.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lantevel.ilir7band"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(prompt)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }
    /**
     * One Toast is reused, so quick repeated mode changes replace its text instead of queueing new
     * toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio296515.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Builds share text such as title "T", artist "A", year "Y" into "T (A, Y)", adds the URI for
     * shareable items, uses the URI when there is no title, and wraps the result in the
     * listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String text = (item != null) ? item.title : "";
        if (text == null) {
            text = "";
        }
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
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
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }
    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name = null;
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
     * "Audio".toLowerCase() is "audio", so this returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Before API 23 (M) there is no runtime write-settings permission, so writing is taken as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Without a telephony manager the device is treated as having a phone; a phone type of NONE
     * means no phone radio.
     */
    private boolean hasPhoneFeature() {
        boolean hasPhoneFeature = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhoneFeature = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneFeature;
    }
    /**
     * The playlist travels to the manager through its static current playlist, which must be set
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lantevel.ilir7band.Audio296515.PlaylistManager.action.SAVE", null, this, Audio296515_PlaylistManager.class);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296515_playlist.json");
        Audio296515_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands the
     * playlist in the second case.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.lantevel.ilir7band.Audio296515.PlaylistManager.action.LOAD", null, this, Audio296515_PlaylistManager.class);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296515_playlist.json");
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Sets a playlist built from the path and modes without tracks as the manager's current one
     * and passes the track array ids so the manager fills it; SAVE_AFTER_EXPANDING makes it save
     * the result, and PLAYLIST_EXPANDED stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lantevel.ilir7band.Audio296515.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio296515_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio296515/playlist_778781_674900_296515";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio296515_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296515_track_files);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296515_track_titles);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296515_track_descriptions);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296515_track_types);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296515_playlist.json");
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Without the menu item yet, the request is only remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playback
     * state and current index, which setupList and later runs read back.
     */
    private void savePosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Looks the seek bar up again on each call; it is enabled only while the service plays this
     * playlist, gets the track duration as maximum, shows position and total time, and starts the
     * one-second updater if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position;
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist; the
                // elapsed label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * The argument true means show pause and hide play; it is forced false when the service does
     * not play this playlist, so play shows.
     */
    private void updateControls(boolean playVisible) {
        playVisible = (playVisible && isPlayingCurrent());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Context menu group ids; onCreateTrackContextMenu sets the group per action and the item id
     * to the track index. Groups 1 to 3 are also the tone types passed on to
     * setToneWithPermission.
     */
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int TRACK_DOWNLOAD_MENU_GROUP_ID = 11;
    private static final int TRACK_DOWNLOAD_ONLY_MENU_GROUP_ID = 12;
    private static final int TRACK_CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int TRACK_DELETE_MENU_GROUP_ID = 19;
    private static final int TRACK_CONTEXT_MENU_GROUP_ID = 14;
    private static final int TRACK_PAUSE_MENU_GROUP_ID = 16;
    private static final int TRACK_STOP_MENU_GROUP_ID = 17;
    private static final int TRACK_RESET_MENU_GROUP_ID = 18;
    private static final int AUDIO_RINGTONE_MENU_GROUP_ID = 1;
    private static final int AUDIO_NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
    private static final int AUDIO_ALARM_SOUND_MENU_GROUP_ID = 3;
    private static final int CONTENT_SHARE_MENU_GROUP_ID = 4;
    /**
     * Reacts to cache service broadcasts; the track to autoplay is found in the playlist by the
     * FROM_URI extra.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track downloaded for playing is played once it is in the cache. Every broadcast
            // redraws the list, which shows each track's cache state.
            String action = intent.getAction();
            if (("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false) && playlist != null) {
                playTrack(playlist.indexOf(intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI")));
            }
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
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
     * Applies manager results: a loaded or expanded playlist replaces the local one, keeps the
     * persisted modes and is synced to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap: true when the service exists and has no playlist or
                // one that is the same as the old local list, so only then is the service given
                // the new playlist directly.
                boolean isSameList = ((audioService == null) ||
                                      (audioService.getPlaylist() != null) &&
                                      !audioService.getPlaylist().isSamePlaylist(playlist)) ? false : true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio296515_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back right away; an expanded one is saved by the
                    // manager itself.
                    savePlaylist();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                    updateSeekBar();
                    // A paused track that belongs to the new playlist starts blinking its time
                    // again.
                    if (audioService != null && isPlayingCurrent() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist leads to a full expansion.
                expandPlaylist();
            } else if ("com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameList = ((audioService == null) ||
                                      (audioService.getPlaylist() != null) &&
                                      !audioService.getPlaylist().isSamePlaylist(playlist)) ? false : true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio296515_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                       && "com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast carries the status name; only ERROR_EXPANDING stops the
                // spinner, and an unknown name makes valueOf throw.
                PlaylistStatus status = null;
                String statusName = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Applies playback service broadcasts only while the service plays this playlist; all others
     * are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrent()) {
                if ("com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.lantevel.ilir7band.extra.STATE");
                    intent.getIntExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    // Preparing and Playing show the pause button and stop blinking, Stopped
                    // resets position and title, Paused shows play and starts blinking; the list
                    // is redrawn after any state change.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControls(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updateControls(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updateControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lantevel.ilir7band.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The new position in milliseconds, 0 when missing, updates both bar and
                        // label.
                        int position = intent.getIntExtra("com.lantevel.ilir7band.extra.SEEK_POSITION",
                                                          0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while stopped, a real text is blanked unless the
                    // title already shows no_track.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                               (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.lantevel.ilir7band.broadcast.TRACK_CHANGED".equals(action)
                           && "com.lantevel.ilir7band.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE");
                    if (status != null) {
                        setTrackTitle(status);
                    }
                }
            }
        }
    }
    /**
     * Background pass that brings each playlist item's cache entry in line with disk and the
     * playback service, returning whether anything changed.
     */
    final class CacheUpdateTask extends AsyncTask<Void/*Parameters*/, Void/*Progress*/, Boolean/*Result*/> {
        Audio296515 activity;
        @Override
        protected final Boolean doInBackground(Void... voidParams) {
            boolean hasChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once before the loop; the loop also checks isCancelled, so onStop's cancel
                // ends it early.
                boolean enforceMaximumCount = CacheSettings.isFileCheckEnabled();
                boolean queueNextTrack = CacheSettings.isQueueDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, no item here matches the
                    // placeholder, so none counts as the current track.
                    boolean editableAudioVisible = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playlistAudioItem = (editableAudioVisible ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    for (int i = 0, n = activity.playlist.getCount(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isAudioVisible = item.isSameAs(playlistAudioItem);
                            if (activity.cacheService.hasItem(uri)) { // Item is cached
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.done) {
                                    // hasItemOnDisk is true only when file checking is enabled and
                                    // the cached file exists; otherwise the entry's done flag is
                                    // cleared.
                                    boolean hasItemOnDisk = (enforceMaximumCount && (activity.cacheService != null) && (uri != null) && (uri.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(uri))).exists());
                                    if (!hasItemOnDisk) {
                                        activity.cacheService.setDone(uri, false);
                                        hasChanges = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded without autoplay when queued
                                // downloads are enabled and it is a cacheable, non-live item.
                                if (queueNextTrack && (state == CacheItem.CacheState.QUEUED)) { // Next track is queued
                                    if (item.isCacheable() && !item.mediaType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!editableAudioVisible || !isAudioVisible) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current track's cache state mirrors the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused.
                            if (editableAudioVisible && isAudioVisible) { // Sync app status with cache status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        hasChanges = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        hasChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else { // Audio service not connected
                    // Without the playback service only the disk check on finished entries runs.
                    for (int i = 0, n = activity.playlist.getCount(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean hasItemOnDisk = true;
                            if (activity.cacheService.hasItem(uri)) { // Item is cached
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.done) {
                                    hasItemOnDisk = (enforceMaximumCount && (activity.cacheService != null) && (uri != null) && (uri.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(uri))).exists());
                                    if (!hasItemOnDisk) {
                                        activity.cacheService.setDone(uri, false);
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(hasChanges);
        }
        @Override
        protected final void onCancelled() {
        }
        /**
         * The list is redrawn only when the pass finished uncancelled and changed an entry.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                RecyclerView.Adapter adapter = ((activity.recycler != null) ? activity.recycler.getAdapter() : null);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
