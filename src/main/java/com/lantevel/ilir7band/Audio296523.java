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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the control buttons and as both playlist adapter callbacks,
 * which is why refreshPlaylistView passes this same instance to the PlaylistAdapter constructor
 * more than once.
 */
public class Audio296523 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    //==============================================================================================
    // TYPE IDENTIFIERS
    //==============================================================================================

    private static final String TYPE_ID = "Audio";

    //==============================================================================================
    // IMPLEMENTATION DATA
    //==============================================================================================

    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    protected boolean getHandleCustomWindowColor() { return( false ); }
    /**
     * The analytics title comes from the activity title resource, the same string onCreate puts on
     * the toolbar.
     */
    protected String getActivityTitleForAnalytics() { return( getString( R.string.Audio296523_activity_title ) ); }
    protected String getActivityTypeForAnalytics() { return( TYPE_ID ); }

    //==============================================================================================
    // CLASS DATA
    //==============================================================================================

    private static final String ANALYTICS_EVENT_BASE_NAME =  TYPE_ID.toLowerCase();
    /**
     * TYPE_ID "Audio" lowercased gives "audio", so the event name is always "audio_event".
     */
    private static String getEventName() { return( ANALYTICS_EVENT_BASE_NAME + "_event" ); }
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null, so a second onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created and executed when the cache service connects, and cancelled and cleared in onStop so
     * a background scan does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the view inflated for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, so it must stay the same view the dialog
     * shows.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; saved across recreation and applied by a posted
     * scrollTo once the dialog is laid out, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null only while a fetch is pending. It is saved
     * as "GettingTrackInfo", and after recreation its presence makes onCreate reload the playlist
     * with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so onDestroy and cancelling the progress dialog can cancel it;
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a stream uri; a live stream whose uri equals it skips the
     * metadata fetch and shows empty info. Declared volatile and carried through saved instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet set; onCreate fills it once from AppInfo.getId, and the share actions pass
     * it to AppInfo.getName when no track text is available.
     */
    int fallbackColor = -1;
    /**
     * When true the playlist reaches this screen only through the manager's load, expand and save
     * broadcasts; when false onCreate builds it directly from the resource arrays and no manager
     * round trip happens.
     */
    private boolean playlistExpandable;
    /**
     * While true, the next service connection or view refresh starts track 0 and then clears the
     * flag, so the autostart happens at most once.
     */
    private boolean expandPending;
    /**
     * Set true when the activity hands back a non-configuration instance and false again in
     * onPause.
     */
    private boolean retainingInstance;
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been built or needRefreshAction removed
     * the item; showRefreshAction and hideRefreshAction check it before expanding or collapsing.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it once refreshItem is found, and it is saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * listeners clear it, and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen; it may become the very object the service holds when
     * onServiceConnected finds the two are the same playlist, so changes to one are then seen by
     * both.
     */
    private Playlist playlist;
    private CacheTask loadingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored and compared against the no-track string.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means no request pending; otherwise one of the storage request codes, which picks
     * ringtone, notification or alarm once permission is settled.
     */
    private int pendingPermissionRequest  =  -1;
    /**
     * Despite its name it carries the track index chosen in the context menu, since
     * onContextItemSelected passes the index here and setRingtoneFromItem reads it as its index;
     * -1 means none.
     */
    private int pendingRingtoneType =  -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused so a new message replaces the shown text instead of queueing behind
     * earlier toasts.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls; applyThemeColors replaces both colors during onCreate and
     * again when the toolbar swatch arrives.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback, while serviceBinding marks a bind already
     * requested, so onStart and playTrackAt do not issue a second bindService while one is in
     * flight; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    //==============================================================================================
    // OTHER CONSTANTS
    //==============================================================================================

    private static final String SELECTED_PREF_KEY = "listIndex";
    private static final String PLAYER_STATE_PREF_KEY = "playerState";
    private static final String CURRENT_TRACK_PREF_KEY = "currentTrack";
    /**
     * Ids passed to showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog;
     * the two must differ so the progress and result dialogs are built separately.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen, read back in onActivityResult; it only
     * has to differ from the storage request codes below.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The three storage request codes select the sound type: 1 ringtone, 2 notification, 3 alarm,
     * both in ensureStorageAndSetRingtone and in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFY = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Context menu entries use the group id for the action and the item id for the track index, so
     * onContextItemSelected reads both back from the chosen MenuItem.
     */
    private static final int CTX_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CTX_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CTX_MENU_GROUP_ID_ALARM = 3;
    private static final int CTX_MENU_GROUP_ID_SHARE = 4;
    private static final int CTX_MENU_GROUP_ID_INFO = 6;
    private static final int CTX_MENU_GROUP_ID_CACHING = 11;
    private static final int CTX_MENU_GROUP_ID_DOWNLOADING = 12;
    private static final int CTX_MENU_GROUP_ID_CANCELING = 13;
    private static final int CTX_MENU_GROUP_ID_PLAY = 14;
    private static final int CTX_MENU_GROUP_ID_RESUME = 15;
    private static final int CTX_MENU_GROUP_ID_PAUSE = 16;
    private static final int CTX_MENU_GROUP_ID_STOP = 17;
    private static final int CTX_MENU_GROUP_ID_RESETTING = 18;
    private static final int CTX_MENU_GROUP_ID_CLEARING = 19;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed to the manager as the maximum playlist age; a 0
     * is passed instead when track info must be refreshed.
     */
    private static final int MAX_PLAYLIST_AGE_MSECS = 24*60*60*1000; // 24 h
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    // Toggles the current time text while playback is paused
    private Blinker blinkTimer = new Blinker(
            new Runnable() {
                public final void run() {
                    // Each tick applies the state in blinkVisible and then flips it, so successive
                    // ticks alternate the time text between visible and invisible; a null view
                    // means the controls were never found and the tick does nothing.
                    if( currentTimeView != null ) {
                        if( blinkVisible ) currentTimeView.setVisibility( View.VISIBLE );
                        else currentTimeView.setVisibility( View.INVISIBLE );
                        blinkVisible = !blinkVisible;
                    }
                }
            } );

    //==============================================================================================
    // LISTENERS
    //==============================================================================================

    // ---- [BUTTONS] onClick ----
    public void onClick( View v ) {
        // A null view is ignored so the id switch never dereferences it.
        if( v == null ) return;
        switch( v.getId() ) {
            case R.id.play:
                // Without a bound service nothing happens; the playlist is handed over first so
                // the play intent starts this screen's list, and skipCount is reset to 0 for the
                // new start.
                if( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.skipCount = 0;
                    Intent intent = new Intent( audioService.getPlayAction(), null, Audio296523.this, audioService.getClass() );
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra( "com.lantevel.ilir7band.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.lantevel.ilir7band.extra.PLAYER_TYPE", 0 );
                    // Delivered with startService so the command reaches the service's start
                    // handling even though the activity is also bound to it.
                    startService( intent );
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, Audio296523.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio296523.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service is playing this playlist the previous action goes to the
                // service; otherwise only the local cursor moves and the list is redrawn so the
                // highlighted row changes without starting playback.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio296523.this, audioService.getClass());
                    startService(intent);
                }
                else if( playlist != null ) {
                    playlist.movePrevious();
                    // recyclerView is assumed non-null here because onCreate assigns it before any
                    // button listener is set.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                break;
            case R.id.next:
                if( isCurrentPlaylistActive() ) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio296523.this, audioService.getClass());
                    startService(intent);
                }
                else if( playlist != null ) {
                    // MANUAL tells the playlist the move came from the user rather than from a
                    // track finishing.
                    playlist.moveNext( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL is treated as on, so a click turns it to
                // SEQUENTIAL.
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else {
                    setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisting the
                // mode and toasting its message.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch( repeatMode ) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString( R.string.repeat_is_off ) );
                        break;
                }
                break;
        }
    }

    // ---- [PLAYLIST] onTrackClick ----
    public void onTrackClick( int index ) {
        // Negative indexes are ignored, so only a real row position starts playback.
        if( index >= 0 ) {
            playTrackAt( index );
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // ---- [AUDIO SERVICE] playerConnection ----
    private ServiceConnection playerConnection =
            new ServiceConnection() {

                public final void onServiceConnected( ComponentName arg0, IBinder service ) {
                    // The binder carries a reference to the service; get() resolves it into the
                    // field every other method reads.
                    audioService = ( AudioService )( ( ServiceBinder )service ).serviceReference.get();
                    serviceBound = true;
                    // Refreshes the seek bar right away so a track already playing shows its
                    // position without waiting for a broadcast.
                    updateSeekBar();
                    // A service found paused on connect starts the blinking time text, matching
                    // what the Paused broadcast would do.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if ( blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // A service with a non-empty list of the same playlist wins: the screen
                        // adopts the service's object so both share one current index and state. A
                        // service with no list or an empty one receives this screen's list. A
                        // different non-empty list is left alone, which keeps
                        // isCurrentPlaylistActive false for this screen.
                        if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                            if( playlist.isSamePlaylist( servicePlaylist ) ) {
                                playlist = servicePlaylist;
                                audioService.skipCount = 0;
                                audioService.setPreserveState(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) adapter.setPlaylist(servicePlaylist);
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                        }
                        // A pending autostart runs only after the playlists are reconciled, so
                        // track 0 is played from the list the service now holds.
                        if (expandPending) {
                            playTrackAt(0);
                            expandPending = false;
                        }
                    }
                    // Indicators are refreshed from the stored modes, which may differ from the
                    // icons drawn before the connection existed.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                public final void onServiceDisconnected( ComponentName arg0 ) {
                    // Only the flag is cleared; the audioService field stays set until onDestroy.
                    serviceBound = false;
                }
            };

    // ---- [CACHE SERVICE] cacheConnection ----
    private ServiceConnection cacheConnection =
            new ServiceConnection() {

                public final void onServiceConnected( ComponentName arg0, IBinder service ) {
                    cacheService = ( AudioCacheService )( ( ServiceBinder )service ).serviceReference.get();
                    cacheServiceBound = true;
                    // Selects the cache index file for this screen, here "Audio296523_cache.dat",
                    // before the sync task reads cache entries.
                    cacheService.switchCacheFile( "Audio296523" + "_cache.dat" );
                    // The sync task is started only after the service reference and cache file are
                    // in place, since it reads both.
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio296523.this;
                    cacheSyncTask.execute();
                }

                public final void onServiceDisconnected( ComponentName arg0 ) {
                    cacheServiceBound = false;
                    loadingTask = null;
                }
            };


    //==============================================================================================
    // PRIVATE METHODS
    //==============================================================================================


    private boolean isCurrentPlaylistActive() {
        // True only when the service exists, this screen has a playlist, and the service holds the
        // same playlist; button, seek-bar and broadcast handling use it to ignore a playlist
        // started from elsewhere.
        return( audioService != null && ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) ) );
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = ( TelephonyManager )getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as having telephony; only a device that reports
        // PHONE_TYPE_NONE is treated as lacking it.
        return( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    private boolean canWriteSettings() {
        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ) return( true ); // on older Android, permission is granted automatically
        // From Android M on, writing system settings needs the user's explicit grant, which
        // canWrite reports.
        return( Settings.System.canWrite( this ) );
    }

    /**
     * Stores the pending request before asking, because the answer arrives later in
     * onActivityResult, which continues to the storage step with these same values.
     */
    private void requestWriteSettingsPermission( int requestCode, final int ringtoneType ) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this app's package;
                                // the result returns with REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.lantevel.ilir7band" ) );
                                startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Any button other than OK, including the negative one, counts as a
                            // refusal and drops the pending request.
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
        showConfirmDialog( getString( R.string.write_settings_permission_request ), listener, new DialogInterface.OnCancelListener() {
            public void onCancel( DialogInterface dialog )
            {
                // Dismissing the dialog without a button also drops the pending request so a stale
                // one is never replayed.
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        } );
    }

    private void ensureStorageAndSetRingtone( int requestCode, final int ringtoneType ) {
        // Stored first because the rationale dialog's OK handler reads pendingPermissionRequest as
        // its request code, and onRequestPermissionsResult reads pendingRingtoneType as the track
        // index.
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = ringtoneType;
        // Without the storage permission the sound is set later from onRequestPermissionsResult;
        // with it, the sound is set immediately below.
        if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // Check whether permission rationale should be shown
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                // Show user a dialog to gain access to external storage
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int which ) {
                                switch( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request access to external storage
                                        ActivityCompat.requestPermissions(Audio296523.this,
                                                new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };
                showConfirmDialog( getString( R.string.file_save_permission_request ), listener, new DialogInterface.OnCancelListener() {
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                } );
            } else {
                // Request access to external storage directly
                ActivityCompat.requestPermissions( this,
                        new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        } else {
            // The request code picks the sound type: for example
            // REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFY with track 4 sets track 4 as the notification
            // sound.
            switch( requestCode ) {
                case REQUEST_WRITE_EXTERNAL_STORAGE:
                    setRingtoneFromItem( pendingRingtoneType, RingtoneManager.TYPE_RINGTONE );
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFY:
                    setRingtoneFromItem( pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtoneFromItem( pendingRingtoneType, RingtoneManager.TYPE_ALARM );
                    break;
            }
            // Pending values are cleared once used so a later permission result cannot set the
            // sound a second time.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    private void loadPlaylistIfStale( long msecs ) {
        // Asks the manager to load the saved playlist file if it is younger than msecs; the answer
        // comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
        // PlaylistManagerReceiver.
        Intent intent = new Intent( "com.lantevel.ilir7band.Audio296523.PlaylistManager.action.LOAD", null, this, Audio296523_PlaylistManager.class );
        intent.putExtra( "com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296523_playlist.json" );
        intent.putExtra( "com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", msecs );
        startService( intent );
    }

    // ---- TRACK INFO DIALOG ----

    void showTrackInfo( final AudioItem item, final TrackInfo2 info ) {
        // Clearing the task and item first means a later cancel of the progress dialog finds no
        // task, and saved state no longer reports a pending fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        if( handler != null ) {
            // Posted to the handler because the resolve listener may fire from a task callback,
            // and dialogs must be shown on the main thread.
            handler.post(
                    new Runnable() {
                        public void run() {
                            removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
                            // An info identical to the object returned by TrackInfo2.empty() is
                            // treated like null: only the item title is shown and the stream
                            // section stays empty.
                            if( info != null && info != TrackInfo2.empty() ) {
                                String newLine = System.getProperty( "line.separator" );
                                // A non-empty song title is appended after a blank line, so item
                                // "Radio" with song "Tune" yields "Radio", an empty line, then
                                // "Tune".
                                if( info.getSongTitle().length() > 0 ) {
                                    trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                                }
                                else {
                                    trackInfoTitle = item.title;
                                }
                                // Builds the stream section as five lines: online or offline
                                // status, current and unique listeners, peak listeners, maximum
                                // listeners, and bitrate, joined by the platform line separator.
                                trackInfoShoutcast =
                                        ( ( info.online != 0 ) ? getString(
                                                R.string.metadata_status_online ) : getString( R.string.metadata_status_offline ) ) + newLine + getString(
                                                R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + newLine + getString(
                                                R.string.metadata_peak_listeners, info.peakListeners ) + newLine + getString(
                                                R.string.metadata_max_listeners, info.maxListeners ) + newLine + getString(
                                                R.string.metadata_bitrate, info.bitrate );
                            }
                            else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are blanked so onPrepareDialog hides those
                            // sections for this dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog reuses the dialog once created; onPrepareDialog copies
                            // these fields into its views on every showing.
                            showDialog( TRACK_INFO_DIALOG_ID );
                            isNewHtml( item.uri );
                        }
                    }
            );
        }
    }

    private boolean isNewHtml( String html ) {
        // A null uri is never new; with lastBadHtml null, any non-null uri is new.
        return( html != null && !html.equals( lastBadHtml ) );
    }

    // ---- ALERTS ----

    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        // Both buttons share one listener that tells them apart by the which argument, while back
        // or touch-outside dismissal goes to the cancel listener instead.
        new AlertDialog.Builder( Audio296523.this ).setMessage( message )
                .setPositiveButton(android.R.string.ok,  listener ).setNegativeButton(android.R.string.cancel,  listener ).setOnCancelListener( cancelListener )
                .create().show();
    }

    // ---- PLAY BUTTON & PAUSE BUTTON ----

    private void updatePlayPauseButtons( boolean playing ) {
        // Playback counts only when the service plays this playlist, so another screen's playback
        // shows the play button here.
        playing = playing && isCurrentPlaylistActive();
        // Buttons are looked up once and cached, since onCreate may run before or after this is
        // first called.
        if( playButton == null ) playButton = ( ImageButton )findViewById( R.id.play );
        if( playButton != null ) {
            if( playing ) playButton.setVisibility( View.GONE );
            else playButton.setVisibility( View.VISIBLE );
        }
        if( pauseButton == null ) pauseButton = ( ImageButton )findViewById( R.id.pause );
        if( pauseButton != null ) {
            if( playing ) pauseButton.setVisibility( View.VISIBLE );
            else pauseButton.setVisibility( View.GONE );
        }
    }

    // ---- INDICATORS ----

    private void setPlaylistMode( Playlist.ShuffleMode shuffleMode, String toastMsg ) {
        // The local list is reshuffled each time SHUFFLE is chosen, even when it was already on.
        if( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if( shuffleMode ==  Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when there is no local list or its order differs
            // from the local one, so a list already sharing the local order is not shuffled a
            // second time.
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE && ( playlist != null ? !servicePlaylist.hasSameShuffle( playlist ) : true ) ) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator( shuffleMode );
        // This preferences file is shared by the shuffle and repeat getters and setters; commit
        // writes synchronously so the next getShuffleMode call sees the new value.
        SharedPreferences prefs = getSharedPreferences( "com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE );
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }
        // Menu choices pass null and stay silent; the indicator button passes a message and shows
        // a toast.
        if( toastMsg != null && toastMsg.length() > 0 ) showToast( toastMsg );
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences( "com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE );
        if( prefs != null ) {
            // The stored name defaults to SEQUENTIAL; valueOf throws IllegalArgumentException for
            // a name that is not a ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }
        // Reached only when the preferences object is null; the local list's mode, then the
        // service's, then SEQUENTIAL is used in that order.
        if( shuffleMode == null ) {
            if( playlist != null ) shuffleMode = playlist.shuffleMode;
            else if( audioService != null ) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return( shuffleMode );
    }

    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton indicator = ( ImageButton )findViewById( R.id.indicator_shuffle );
        if( indicator != null ) {
            // SHUFFLE keeps the current drawable and tints it with the primary color; every other
            // mode resets the shuffle drawable and tints it with the dimmer secondary color.
            switch( shuffleMode ) {
                case SEQUENTIAL:
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    indicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences( "com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE );
        // Stored name defaults to OFF and is resolved with valueOf; the fallbacks below apply only
        // when the preferences object is null.
        if( prefs != null ) repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        if( repeatMode == null ) {
            if( playlist != null ) repeatMode = playlist.repeatMode;
            else if( audioService != null ) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return( repeatMode );
    }

    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMsg )
    {
        // The service gets the mode through its setter, the local list through its field, and both
        // are persisted so the mode survives restarts.
        if( audioService != null ) audioService.setRepeatMode( repeatMode );
        if( playlist != null ) playlist.repeatMode = repeatMode;
        updateRepeatIndicator( repeatMode );
        SharedPreferences prefs = getSharedPreferences( "com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE );
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }
        if( toastMsg != null && toastMsg.length() > 0 ) showToast( toastMsg );
    }

    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView indicator = ( ImageView )findViewById( R.id.indicator_repeat );
        if( indicator != null ) {
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF share the plain
            // repeat drawable and differ only in tint.
            switch( repeatMode ) {
                case OFF:
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    indicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    indicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void showToast( String text ) {
        // Empty or null text shows nothing; otherwise the one cached toast gets the new text and
        // is shown again.
        if( text != null && text.length() > 0 ) {
            if( toast == null ) toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if( toast != null ) {
                toast.setText( text );
                toast.show();
            }
        }
    }

    // ---- SEEKBAR ----

    private void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = ( SeekBar )findViewById( R.id.seekbar );
        if( seekBar != null ) {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and keeps its last value.
            if( audioService != null && isCurrentPlaylistActive() ) {
                seekBar.setEnabled( true );
                if( audioService.isPrepared() ) {
                    // The maximum is the track duration, so progress and seekTo both work in the
                    // service's time units.
                    seekBar.setMax( audioService.getDuration() );
                    // A null title view marks a title that needs refreshing, set by playTrackAt
                    // and onStop, so the service's now-playing text is written once.
                    if( trackTitleView == null ) setTrackTitle( audioService.getNowPlayingText() );
                    int currentPos = audioService.getCurrentPosition();
                    // A position of -1 shows as 0 and "0:00".
                    if( currentPos != -1 ) {
                        seekBar.setProgress( currentPos );
                        setCurrentTimeText( TimeFormatter.format( currentPos ) );
                    }
                    else {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }
                    int totalDuration = audioService.getDuration();
                    if( totalDuration != -1 ) {
                        setTotalTimeText( TimeFormatter.format( totalDuration ) );
                    }
                    else {
                        setTotalTimeText( "0:00" );
                    }
                    if( audioService.isPlaying() ) {
                        // Starts the once-a-second progress loop only while audio is playing; a
                        // paused track keeps its still position.
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
                else {
                    seekBar.setProgress( 0 );
                }
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                    {
                        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                        {
                            // Only user drags act; programmatic setProgress calls are ignored. A
                            // drag on another playlist's bar updates the time text but does not
                            // seek.
                            if( fromUser && audioService != null ) {
                                if( isCurrentPlaylistActive() ) {
                                    audioService.seekTo( progress );
                                }
                                setCurrentTimeText( TimeFormatter.format( progress ) );
                            }
                        }
                        public void onStartTrackingTouch( SeekBar seekBar )
                        {
                        }
                        public void onStopTrackingTouch( SeekBar seekBar ) {

                        }
                    }
                );
                // Buttons are synced with the service's playing state each time the bar is
                // refreshed.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else {
                seekBar.setEnabled( false );
            }
        }
    }

    private void setCurrentTimeText( String timeText ) {
        // The time view is looked up lazily and cached.
        if( currentTimeView == null ) currentTimeView = ( TextView )findViewById( R.id.time_current );
        if( currentTimeView != null ) currentTimeView.setText( timeText );
    }

    /**
     * Every second it copies the service position to the bar and time text, and reposts itself
     * only while the service reports playing, so the loop ends on pause or stop.
     */
    private Runnable progressUpdater =
            new Runnable() {
                public void run() {
                    if( audioService != null ) {
                        // onStop sets seekBar to null, which ends the loop on its next run.
                        if( seekBar != null ) {
                            int currentPos = audioService.getCurrentPosition();
                            if( currentPos != -1 ) {
                                seekBar.setProgress( currentPos );
                                setCurrentTimeText( TimeFormatter.format( currentPos ) );
                            }
                            else {
                                seekBar.setProgress( currentPos );
                                // A -1 position shows "0:00".
                                setCurrentTimeText( "0:00" );
                            }
                            if( audioService.isPlaying() ) {
                                seekBar.postDelayed( progressUpdater, 1000L );
                            }
                        }
                    }
                }
            };

    private void setTotalTimeText( String timeText )
    {
        if( totalTimeView == null ) totalTimeView = ( TextView )findViewById( R.id.time_total );
        if( totalTimeView != null ) totalTimeView.setText( timeText );
    }

    private void setTrackTitle( String text ) {
        // statusText is stored before the view lookup so the text survives even when the view is
        // absent.
        statusText = text;
        if( trackTitleView == null ) trackTitleView = ( TextView )findViewById( R.id.track_title );
        if( trackTitleView != null ) trackTitleView.setText( text );
    }

    // ---- SERVICE CALLBACKS ----

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) return; // must return if other playlist is active
            if ("com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name and is resolved with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.lantevel.ilir7band.extra.STATE"));
                intent.getIntExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
                switch (state) {
                    case Preparing:
                        // While preparing, the title comes from the service and the pause button
                        // is shown, the blinking stops with the time text left visible, and the
                        // position resets to "0:00".
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The bar is looked up if missing so a stop after onStop cleared it still
                        // resets to 0.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar sets the new duration and restarts the progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Pause shows the play button and starts the blinking time text.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Any state change redraws the list so each row's play state matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.lantevel.ilir7band.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts set the bar and time directly, so seeks from elsewhere
                    // show at once.
                    int currentTime = intent.getIntExtra("com.lantevel.ilir7band.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
            } else if ("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; non-empty text is blanked when the
                // service is stopped and the title is not already the no-track string, so a
                // stopped player does not show a stale title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lantevel.ilir7band.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a null message leaves the title
                // alone.
                if (errorText != null) setTrackTitle(errorText);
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
                // The track is found by the source uri carried in the broadcast; only broadcasts
                // with AUTOPLAY set start playback.
                playTrackAt(playlist.indexOf(intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI")));
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.lantevel.ilir7band.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // True when a service exists and either holds no list or holds the same playlist
                // as before; for example, a service playing a different playlist gives false, so
                // it keeps its own list.
                boolean updateService = !( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) );
                // Modes are read from preferences before the list is replaced so the loaded list
                // keeps the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded list over through a static getter; a null result
                // leaves the screen unchanged.
                Playlist newPlaylist = Audio296523_PlaylistManager.getPlaylist();
                if( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing with the service runs before the view refresh so the list opens on
                    // the service's current track.
                    syncWithServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();
                    if( updateService ) {
                        audioService.setPlaylist( playlist );
                        audioService.skipCount = 0;
                    }
                    // Seek bar and blinking are restored after the list changes, since the service
                    // may already be paused on this playlist.
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if( "com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // A missing or stale saved list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if( "com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Same takeover as a load, except no save is sent here, because expandPlaylist
                // asked the manager to save after expanding; the refresh progress is then hidden.
                boolean updateService = !( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio296523_PlaylistManager.getPlaylist();
                if( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    if( updateService ) {
                        audioService.setPlaylist( playlist );
                        audioService.skipCount = 0;
                    }
                }
                hideRefreshAction();
            }
            else if( "com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            }
            else if( "com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // The status arrives as an enum name; only ERROR_EXPANDING is acted on, by hiding
                // the refresh progress.
                String playlistStatusName = intent.getStringExtra( "com.lantevel.ilir7band.PlaylistManager.extra.STATUS" );
                if( playlistStatusName != null ) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( playlistStatusName );
                    switch( playlistStatus ) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track when the service plays the same list
    private void syncWithServicePlaylist( Playlist newPlaylist ) {
        // Without a service or a new list nothing happens; a service with no list simply receives
        // the new one.
        if( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                Playlist.init();
                // Both call sites assign the new list to playlist before calling, so this compares
                // the service list with the new list. When they differ and are not the same
                // playlist, the method returns and the service keeps its own list.
                if( !servicePlaylist.isEqualTo( playlist ) ) {
                    if( !servicePlaylist.isSamePlaylist( newPlaylist ) ) return;
                    // The service's current index is trusted only when its item is the track the
                    // service is actually on; otherwise the track is looked up in the new list,
                    // first by item and then by uri, and -1 means not found.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem lastTrack = audioService.getCurrentItem();
                        if (lastTrack != null) {
                            currentIndex = newPlaylist.indexOf(lastTrack);
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOf(lastTrack.uri);
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index outside the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so rows draw the right state for the new
                // list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.skipCount = 0;
        }
    }

    private void savePlaylist() {
        // The list is handed to the manager through a static setter before the intent, so it is in
        // place when the manager handles the SAVE action.
        Intent intent = new Intent( "com.lantevel.ilir7band.Audio296523.PlaylistManager.action.SAVE", null, this, Audio296523_PlaylistManager.class );
        intent.putExtra( "com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296523_playlist.json" );
        Audio296523_PlaylistManager.setPlaylist( playlist );
        startService( intent );
    }

    private void expandPlaylist() {
        // Built with the application context; the manager reports back through PLAYLIST_EXPANDED
        // or an ERROR broadcast.
        Intent intent = new Intent( "com.lantevel.ilir7band.Audio296523.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio296523_PlaylistManager.class );
        // The expander gets only path, modes and class name; the manager adds the tracks from the
        // resource array ids sent in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio296523" + "/" + "playlist_778781_674900_296523";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio296523_PlaylistManager.setPlaylist( expander.build() );
        intent.putExtra( "com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296523_track_files );
        intent.putExtra( "com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296523_track_titles );
        intent.putExtra( "com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296523_track_descriptions );
        intent.putExtra( "com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296523_track_types );
        intent.putExtra( "com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296523_playlist.json" );
        intent.putExtra( "com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        if( recyclerView != null ) {
            // The adapter is created once and later only given the new list, so the RecyclerView
            // keeps its adapter across reloads.
            if( recyclerView.getAdapter() == null ) {
                PlaylistAdapter adapter = new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio296523 );
                recyclerView.setAdapter( adapter );
            }
            else {
                PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
                if( adapter != null ) adapter.setPlaylist( playlist );
            }
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if( prefs != null ) {
                // Scrolls back to the row stored by saveListPosition, defaulting to the top.
                int listIndex = prefs.getInt( SELECTED_PREF_KEY, 0 );
                if( layoutManager != null ) layoutManager.scrollToPosition( listIndex );
            }

            if (expandPending && playlist != null && audioService != null) {
                boolean autoplay = playlist.isSamePlaylist( audioService.getPlaylist() );
                // Track 0 starts only when the service is stopped or paused on another playlist;
                // paused on this same list, autoplay is true and needPlay is false, so the paused
                // track is not restarted.
                boolean needPlay = audioService.isStopped() || ( audioService.isPaused() && !autoplay );
                if (needPlay) playTrackAt( 0 );
                expandPending = false;
            }
        }
    }

    private void saveListPosition() {
        if( layoutManager != null ) {
            // The first fully visible row is stored; when none is fully visible the value is
            // NO_POSITION and 0 is stored instead.
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( firstCompletelyVisibleItem == RecyclerView.NO_POSITION ) firstCompletelyVisibleItem = 0;
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {
                    editor.putInt( SELECTED_PREF_KEY, firstCompletelyVisibleItem );
                    if( playlist != null ) {
                        // With a playlist, its playback state name and current index are saved
                        // alongside the row.
                        editor.putString( PLAYER_STATE_PREF_KEY, playlist.playbackState.name() );
                        editor.putInt( CURRENT_TRACK_PREF_KEY, playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshAction() {
        // With no menu item yet, the request is kept in startProgressOnReady for
        // onCreateOptionsMenu to replay.
        if( refreshItem != null ) {
            MenuItemCompat.expandActionView( refreshItem );
            startProgressOnReady = false;
        }
        else {
            startProgressOnReady = true;
        }
    }

    void hideRefreshAction() {
        if( refreshItem != null ) MenuItemCompat.collapseActionView( refreshItem );
        startProgressOnReady = false;
    }

    private void playTrackAt( int index ) {
        // The current index is set even when nothing can be played, so the list highlight follows
        // the tap.
        if( playlist != null ) playlist.setCurrentIndex( index );
        PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
        // The track comes from the adapter, so without an adapter or a row at that index nothing
        // starts.
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem( index ) : null;
        if( trackItem != null ) {
            if( audioService != null ) {
                // The list is handed to the service before the play intent so the index refers to
                // this list, skip counting restarts, and preserved state is dropped.
                audioService.setPlaylist( playlist );
                audioService.skipCount = 0;
                audioService.setPreserveState(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", index);
                startService( intent );
                // Clearing the cached title view makes the next updateSeekBar refresh the title
                // from the service.
                trackTitleView = null;
                // An unbound service is bound with the same intent; the connection callback then
                // updates the seek bar, otherwise it is updated now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService( intent, playerConnection, BIND_AUTO_CREATE );
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private String getListeningText(AudioItem playItem) {
        String text = "";
        if (playItem != null) {
            // Builds "title (artist, album, year)", dropping missing parts and their commas: title
            // "Song" with only album "A" and year "2001" gives "Song (A, 2001)". A shareable item
            // adds its uri after a space.
            if (playItem.title != null && playItem.title.length() > 0) {
                text = playItem.title;
                String artist = playItem.artist;
                String album = playItem.album;
                String year = playItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                if( playItem.isShareable() ) {
                    if( text.length() > 0 ) text += " ";
                    text += playItem.uri;
                }
            } else if (playItem.uri != null && playItem.uri.length() > 0) {
                text = playItem.uri;
            }
        }
        // The text is always wrapped in the listening_to string, even when empty.
        return( getString( R.string.listening_to, text ) );
    }

    protected boolean isParentReachable() {
        return( parentChecker.isReachable( this, "material" ) );
    }

    public String [] getParentClassNamesArray() {
        return( getResources().getStringArray( R.array.activity_000_classes ) );
    }

    private void setRingtoneFromItem( int index, int ringtoneType ) {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
        String storebarStatus = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals( storebarStatus ) ) {
            AudioItem audioItem = null;
            if( playlist != null ) {
                if (playlist.isValidIndex( index ) ) audioItem = playlist.getItem( index );
                if( audioItem != null ) {
                    // Live streams cannot become sounds. A ringtone also needs telephony, while
                    // notification and alarm sounds are allowed on any device.
                    if( audioItem.mediaType.isLiveStream() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                    }
                    else if( hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE ) {
                        // The service receives the item, the playlist folder and the sound type.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM", audioItem );
                        intent.putExtra( "com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                    else {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else {
            // External storage is not mounted
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    private String getRingtoneTypeName( int type ) {
        // Only the ringtone, notification and alarm types have names; any other type throws
        // IllegalArgumentException.
        switch( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                return( getString( R.string.ringtone ) );
            case RingtoneManager.TYPE_NOTIFICATION:
                return( getString( R.string.notification_sound ) );
            case RingtoneManager.TYPE_ALARM:
                return( getString( R.string.alarm_sound ) );
        }
        throw new IllegalArgumentException( "Invalid type: " + type );
    }

    /**
     * Walks the playlist in the background to bring cache entries in line with files on disk and
     * with what the service is playing, and returns whether any entry changed. It reads the
     * activity's fields from the background thread, and onPostExecute redraws the list only when
     * something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio296523 activity;

        protected final Object doInBackground( Object[] argArray ) {
            boolean changed = false;
            if( activity.playlist != null && activity.cacheService != null ) {
                // Settings are read once per run: one for checking cached files, one for
                // downloading queued tracks.
                boolean autoClean = CacheSettings.isFileCheckEnabled();
                boolean autoDownload = CacheSettings.isQueueDownloadEnabled();

                if( activity.audioService != null ) {
                    // The current-track logic applies only when the service plays this list;
                    // otherwise currentTrack is the empty item, which no real track matches.
                    boolean playing = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    AudioItem currentTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for( int i = 0, n = activity.playlist.getCount(); i < n && !isCancelled(); i++ ) {
                        AudioItem track = activity.playlist.getItem( i );
                        if( track != null ) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs( currentTrack );
                            if( activity.cacheService.hasItem( uri ) ) {
                                CacheItem item = activity.cacheService.getItem( uri );
                                if( item.done ) {
                                    // A done entry stays done only when file checking is enabled
                                    // and the file at the cache path exists; any other entry
                                    // marked done is marked not done.
                                    boolean isDone = autoClean && activity.cacheService != null && uri != null && uri.length() > 0 &&
                                            new File( activity.cacheService.getFilePath( uri ) ).exists();
                                    if( !isDone ) {
                                        activity.cacheService.setDone( uri, false );
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued tracks are downloaded without autoplay when queue
                                // download is on, and only if they are cacheable and not live
                                // streams.
                                if( autoDownload && state == CacheItem.CacheState.QUEUED ) {
                                    if( track.isCacheable() && !track.mediaType.isLiveStream() ) activity.cacheService.download( track.uri, false, false );
                                }
                                else {
                                    // A PLAYING or STREAMING mark on a track that is not the one
                                    // the service is on gets reset to STOPPED.
                                    if( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                                            && ( !playing || !isCurrentTrack ) ) {
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                        changed = true;
                                    }
                                }
                            }
                            // The track the service is on is then marked STREAMING, PLAYING or
                            // PAUSED from the service's state.
                            if( playing && isCurrentTrack ) {
                                if( activity.audioService.isPlaying() ) {
                                    if( activity.audioService.isStreaming() ) {
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                        changed = true;
                                    }
                                }
                                else if( activity.audioService.isPaused() ) {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the done-file check runs; no play states are changed.
                    for( int i = 0, n = activity.playlist.getCount(); i < n && !isCancelled(); i++ ) {
                        AudioItem track = activity.playlist.getItem( i );
                        if( track != null ) {
                            String uri = track.uri;
                            if( activity.cacheService.hasItem( uri ) ) {
                                CacheItem item = activity.cacheService.getItem( uri );
                                if( item.done ) {
                                    boolean isDone = autoClean && activity.cacheService != null && uri != null && uri.length() > 0 &&
                                            new File( activity.cacheService.getFilePath( uri ) ).exists();
                                    if( !isDone ) {
                                        activity.cacheService.setDone( uri, false );
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed so the raw AsyncTask can return it as an Object.
            return( new Boolean( changed ) );
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute( Object value ) {
            boolean changed = (Boolean)value;
            // A cancelled task or one without changes does not redraw.
            if( !isCancelled() && changed && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null ) adapter.notifyDataSetChanged();
            }
        }

    }

    //==============================================================================================
    // ANDROMO ACTIVITY
    //==============================================================================================

    protected boolean isToolbarEnabled() { return( true ); }
    protected boolean isDetailActivity() { return( false ); }

    protected void setContentView() {
        // The layout must contain the music_controls stub and the recycler view that onCreate
        // looks up.
        setContentView( R.layout.audio_main );
    }

    //==============================================================================================
    // APPLICATION ACTIVITY CALLBACKS
    //==============================================================================================

    // ---------------------------------
    // [CONTENT VIEW] onCreate
    // ---------------------------------
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setToolbarTitle( R.string.Audio296523_activity_title );
        ViewStub stub = ( ViewStub )findViewById( R.id.music_controls );
        if( stub != null ) {
            // The stub becomes the controls layout; with NO_ID the inflated view keeps the id from
            // its own layout.
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            if( inflated == null ) {
                stub.setVisibility( View.GONE );
            }
        }
        // All six controls share onClick, which tells them apart by view id.
        if( playButton == null ) playButton = ( ImageButton )findViewById( R.id.play );
        if( playButton != null ) playButton.setOnClickListener( this );
        if( pauseButton == null ) pauseButton = ( ImageButton )findViewById( R.id.pause );
        if( pauseButton != null ) pauseButton.setOnClickListener( this );
        ImageButton prevButton = ( ImageButton )findViewById( R.id.prev );
        if( prevButton != null ) prevButton.setOnClickListener( this );
        ImageButton nextButton = ( ImageButton )findViewById( R.id.next );
        if( nextButton != null ) nextButton.setOnClickListener( this );
        ImageButton shuffleIndicator = ( ImageButton )findViewById( R.id.indicator_shuffle );
        if( shuffleIndicator != null ) shuffleIndicator.setOnClickListener( this );
        ImageButton repeatIndicator = ( ImageButton )findViewById( R.id.indicator_repeat );
        if( repeatIndicator != null ) repeatIndicator.setOnClickListener( this );
        recyclerView =  ( RecyclerView )findViewById( R.id.recycler );
        // recyclerView is used without a null check here and in later click and broadcast paths.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        // Filled only once, since -1 is the unset marker.
        if( fallbackColor == -1 ) fallbackColor = AppInfo.getId( this );
        boolean trackInfoNeedsRefresh = false;
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem = ( AudioItem )savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A fetch pending at save time is not resumed; instead it forces a fresh playlist load
            // below.
            trackInfoNeedsRefresh = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null ) setTrackTitle( statusText );
            startProgressOnReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation so a restored screen does not autostart a track.
        expandPending = false;
        // When the manager is idle: an expandable list is loaded from the saved file, while a
        // fixed list is built right here from the resource arrays and shown at once.
        if( !Audio296523_PlaylistManager.isLoading( this ) ) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio296523_track_types, R.array.Audio296523_track_files );
            if( playlistExpandable ) {
                needRefreshAction = true;
                // A maximum age of 0 forces a reload when track info is showing or was being
                // fetched; otherwise a saved list up to 86,400,000 ms old is accepted.
                loadPlaylistIfStale( showingTrackInfo || trackInfoNeedsRefresh ? 0 : MAX_PLAYLIST_AGE_MSECS );
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio296523" + "/" + "playlist_778781_674900_296523";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this, R.array.Audio296523_track_files, R.array.Audio296523_track_titles, R.array.Audio296523_track_descriptions, R.array.Audio296523_track_types );
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is already working, the result arrives by broadcast; on a fresh
            // start only the flags are worked out, and refresh progress is shown if it is
            // expanding.
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio296523_track_types, R.array.Audio296523_track_files );
                needRefreshAction = playlistExpandable;
            }
            if( Audio296523_PlaylistManager.isExpanding( this ) ) {
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadContentAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );
        WindowManager windowManager = ( WindowManager )getSystemService( Context.WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();
        if( display != null ) displayRotation = display.getRotation();
        // -1 means no toolbar text color yet, so colors come from the theme.
        applyThemeColors( -1 );
    }

    protected void onToolbarSwatchReady( int color, int textColor ) {
        // A color of -1 means no swatch color; the controls background is left as it is, but the
        // text color is still applied.
        if( color != -1 ) {
            toolbarColor = color;
            LinearLayout musicControls = ( LinearLayout )findViewById( R.id.music_controls );
            if( musicControls != null ) musicControls.setBackgroundColor( toolbarColor );
        }
        applyThemeColors( textColor );
    }

    private void applyThemeColors( int textColor ) {
        // With no text color the primary color comes from the toolbar theme, and is left unchanged
        // when the theme attribute is missing (0).
        if( textColor == -1 ) {
            int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if( toolbarTheme != 0 ) {
                primaryColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
            }
        }
        else {
            primaryColor = textColor;
        }
        // Secondary defaults to the primary color and is replaced by a theme-derived variant when
        // a toolbar theme exists; indicators use it for their off state.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    // ---------------------------------
    // [REQUEST PERMISSIONS RESULT] onRequestPermissionsResult
    // ---------------------------------
    public void onRequestPermissionsResult( int requestCode, String [] permissions, int [] grantResults ) {
        // An empty grantResults array, as on a cancelled request, or a denial sets nothing; a
        // grant sets the sound type matching the request code.
        switch( requestCode ) {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) setRingtoneFromItem( pendingRingtoneType, RingtoneManager.TYPE_RINGTONE );
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFY:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) setRingtoneFromItem( pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) setRingtoneFromItem( pendingRingtoneType, RingtoneManager.TYPE_ALARM );
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // Pending values are cleared after every result, including codes handled by the
        // superclass.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    // ---------------------------------
    // [ACTIVITY RESULT] onActivityResult
    // ---------------------------------
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch( requestCode ) {
            case REQUEST_WRITE_SETTINGS:
                // The result code is ignored; the permission is checked again because the user may
                // return from settings without granting it.
                boolean canWrite = canWriteSettings();
                if( canWrite ) {
                    if( pendingPermissionRequest != -1 && pendingRingtoneType != -1 ) {
                        // With both pending values present, the flow continues to the storage step
                        // for the same track and sound type.
                        ensureStorageAndSetRingtone( pendingPermissionRequest, pendingRingtoneType );
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        // The superclass sees every result, including the one handled here.
        super.onActivityResult( requestCode, resultCode, data );
    }

    // ---------------------------------
    // [BACK] onBackPressed
    // ---------------------------------
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ---------------------------------
    // [STARTED] onStart
    // ---------------------------------
    protected void onStart() {
        super.onStart();
        // The player type is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType( this );
        // Both flags are checked so a bind already requested, for example by playTrackAt, is not
        // repeated.
        if( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.lantevel.ilir7band.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.lantevel.ilir7band.extra.PLAYER_TYPE", 0 );
            bindService( intent, playerConnection, BIND_AUTO_CREATE );
        }
        // The cache service is bound on each start, and its connection callback starts the sync
        // task.
        if( !cacheServiceBound ) {
            bindService( new Intent( "com.lantevel.ilir7band.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
        }
        if( audioServiceReceiver == null ) {
            // Listens for the service's state, now-playing text, position, track and error
            // broadcasts, all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter( "com.lantevel.ilir7band.broadcast.STATE_CHANGED" );
            filter.addAction( "com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.lantevel.ilir7band.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.lantevel.ilir7band.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.lantevel.ilir7band.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) registerReceiver( audioServiceReceiver, filter );
        }
        if( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.lantevel.ilir7band.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null ) registerReceiver( setRingtoneReceiver, filter );
        }
        if( cacheReceiver == null ) {
            // Cache broadcasts redraw the list, and a download marked for autoplay also starts its
            // track.
            IntentFilter filter = new IntentFilter( "com.lantevel.ilir7band.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "com.lantevel.ilir7band.AudioCache.broadcast.LOADED" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver( cacheReceiver, filter );
        }
        if( playlistManagerReceiver == null ) {
            // These playlist manager actions are the answers to the load, expand and save intents
            // this screen sends.
            IntentFilter filter = new IntentFilter( "com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null ) registerReceiver( playlistManagerReceiver, filter );
        }
        // Usually runs before the bind completes, so the bar stays disabled until the connection
        // callback updates it again.
        updateSeekBar();
    }

    // ---------------------------------
    // [USER LEAVING] onUserLeaveHint
    // ---------------------------------
    protected void onUserLeaveHint() {
    }

    // ---------------------------------
    // [PAUSED] onPause
    // ---------------------------------
    protected void onPause() {
        super.onPause();
        // The list position and current track are stored each time the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    // ---------------------------------
    // [RESUMED] onResume
    // ---------------------------------
    protected void onResume() {
        super.onResume();
    }

    // ---------------------------------
    // [RESTARTED] onRestart
    // ---------------------------------
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: an EXPANDED status rebuilds from
        // resources, a SAVED one reloads if stale.
        if( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio296523_PlaylistManager.getStatus( this );
            if( playlistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if( playlistStatus == PlaylistStatus.SAVED ) {
                loadPlaylistIfStale( MAX_PLAYLIST_AGE_MSECS );
            }
        }
    }

    // ---------------------------------
    // [STOPPED] onStop
    // ---------------------------------
    protected void onStop() {
        super.onStop();
        // An expandable list is saved when leaving, unless the manager is already saving.
        if( playlistExpandable && !Audio296523_PlaylistManager.isSaving( this ) ) {
            savePlaylist();
        }
        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        // Unbinding here pairs with the binds in onStart; the flags are reset so the next onStart
        // binds again.
        if( serviceBound ) {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if( cacheServiceBound ) {
            unbindService( cacheConnection );
            cacheServiceBound = false;
        }
        if( audioServiceReceiver != null ) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if( setRingtoneReceiver != null ) {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if( cacheReceiver != null ) {
            unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }
        if( playlistManagerReceiver != null ) {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart; a null seekBar also
        // ends the progress loop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    // ---------------------------------
    // [DESTROYED] onDestroy
    // ---------------------------------
    protected void onDestroy() {
        super.onDestroy();
        // A pending info fetch is cancelled so its result does not arrive after the activity is
        // gone.
        if( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Dropping the service reference makes later calls treat the service as absent.
        audioService = null;
    }

    // ---------------------------------
    // [STATE] onSaveInstanceState
    // ---------------------------------
    public void onSaveInstanceState( Bundle outInstanceState ) {
        super.onSaveInstanceState( outInstanceState );
        // A pending fetch is saved so onCreate can tell a reload is needed.
        if( trackInfoItem != null ) outInstanceState.putParcelable( "GettingTrackInfo", trackInfoItem );
        outInstanceState.putString( "LastBad7Html", lastBadHtml );
        outInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        outInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        outInstanceState.putString( "TrackInfoYear", trackInfoYear );
        outInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
        outInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressOnReady );
        outInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outInstanceState.putString( "StatusText", statusText );
    }

    // ---------------------------------
    // [RETAINED] onRetainCustomNonConfigurationInstance
    // ---------------------------------
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return( super.onRetainCustomNonConfigurationInstance() );
    }

    // ---------------------------------
    // [RESTORE STATE] onRestoreInstanceState
    // ---------------------------------
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    //==============================================================================================
    // CONTEXT MENU
    //==============================================================================================

    // ---------------------------------
    // CREATE TRACK CONTEXT MENU
    // ---------------------------------
    public void onCreateTrackContextMenu( ContextMenu menu, int index ) {
        // Each entry carries the track index as its item id and the action as its group id; an
        // invalid index gives an empty menu.
        if( playlist != null && playlist.isValidIndex( index ) ) {
            AudioItem item = playlist.getItem( index );
            if( item != null ) {
                menu.setHeaderTitle( item.title );
                menu.add(CTX_MENU_GROUP_ID_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // The ringtone entry needs telephony as well as being enabled.
            if( ringtoneEnabled && hasTelephony() ) menu.add( CTX_MENU_GROUP_ID_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone );
            if( notificationEnabled ) menu.add( CTX_MENU_GROUP_ID_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound );
            if( alarmEnabled ) menu.add( CTX_MENU_GROUP_ID_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound );
            if( shareEnabled ) menu.add( CTX_MENU_GROUP_ID_SHARE, index, Menu.NONE, R.string.audio_context_menu_share );
            // Remote files can be downloaded into the cache and deleted from it.
            if( item != null && item.isCacheable() ) {
                menu.add( CTX_MENU_GROUP_ID_CACHING, index, Menu.NONE, R.string.audio_context_menu_download_and_play );
                menu.add( CTX_MENU_GROUP_ID_DOWNLOADING, index, Menu.NONE, R.string.audio_context_menu_download );
                menu.add( CTX_MENU_GROUP_ID_CANCELING, index, Menu.NONE, R.string.audio_context_menu_cancel_download );
                menu.add( CTX_MENU_GROUP_ID_CLEARING, index, Menu.NONE, R.string.audio_context_menu_delete_download );
            }
        }
    }

    // ---------------------------------
    // [CONTEXT ITEM SELECTED] onContextItemSelected
    // ---------------------------------
    public boolean onContextItemSelected( MenuItem item ) {
        boolean selected = false;
        // A -1 item id is handed to the superclass.
        int trackIndex = item.getItemId();
        if( trackIndex != -1 ) {
            switch( item.getGroupId() ) {
                case CTX_MENU_GROUP_ID_RINGTONE:
                    if( ringtoneEnabled ) {
                        // Each sound type first needs write-settings access and then storage
                        // access; the track index rides along as the second argument.
                        if( canWriteSettings() ) ensureStorageAndSetRingtone( REQUEST_WRITE_EXTERNAL_STORAGE, trackIndex );
                        else requestWriteSettingsPermission(  REQUEST_WRITE_EXTERNAL_STORAGE, trackIndex );
                    }
                    break;
                case CTX_MENU_GROUP_ID_NOTIFICATION:
                    if( notificationEnabled ) {
                        if( canWriteSettings() ) ensureStorageAndSetRingtone( REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFY, trackIndex );
                        else requestWriteSettingsPermission(  REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFY, trackIndex );
                    }
                    break;
                case CTX_MENU_GROUP_ID_ALARM:
                    if( alarmEnabled ) {
                        if( canWriteSettings() ) ensureStorageAndSetRingtone( REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex );
                        else requestWriteSettingsPermission(  REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex );
                    }
                    break;
                case CTX_MENU_GROUP_ID_SHARE:
                    if( shareEnabled ) {
                        Intent shareIntent = null;
                        if( playlist != null ) {
                            // A share text that comes out empty falls back to the app name wrapped
                            // in the listening_to string.
                            AudioItem playItem = playlist.getItem( trackIndex );
                            if( playItem != null ) {
                                String text = getListeningText(playItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getName(this, fallbackColor));
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                case CTX_MENU_GROUP_ID_INFO:
                    if( playlist != null ) {
                        AudioItem playItem = playlist.getItem( trackIndex );
                        if( playItem != null ) {
                            playItem.mediaType.isLiveStream();
                            // Storing the item and showing the progress dialog starts the fetch,
                            // which onPrepareDialog begins.
                            trackInfoItem = playItem;
                            showDialog( GETTING_TRACK_INFO_DIALOG_ID );
                        }
                    }
                    break;
                case CTX_MENU_GROUP_ID_CACHING:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
                            // With the service bound the download starts directly; otherwise an
                            // intent with AUTOPLAY true is sent. Either way the DOWNLOADED or
                            // ALREADY_IN_CACHE broadcast then starts the track.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent( "com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra( "com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
                                intent.putExtra( "com.lantevel.ilir7band.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CTX_MENU_GROUP_ID_DOWNLOADING:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
                            if (cacheService != null) {
                                // The same download without autoplay; the third argument differs
                                // from the download-and-play case just as the AUTOPLAY extra does.
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent( "com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra( "com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
                                intent.putExtra( "com.lantevel.ilir7band.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CTX_MENU_GROUP_ID_CANCELING:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if( playlist != null && cacheService != null ) {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if (audioItem != null) {
                            cacheService.cancelDownload( audioItem.uri );
                        }
                    }
                    break;
                case CTX_MENU_GROUP_ID_PLAY:
                    playTrackAt( trackIndex );
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CTX_MENU_GROUP_ID_RESUME:
                    playTrackAt( trackIndex );
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CTX_MENU_GROUP_ID_PAUSE:
                    // Pause and stop act only when this track is the current one in the playlist
                    // the service plays.
                    if( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrent( trackIndex ) ) {
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService( intent );
                    }
                    break;
                case CTX_MENU_GROUP_ID_STOP:
                    if( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrent( trackIndex ) ) {
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService( intent );
                    }
                    break;
                case CTX_MENU_GROUP_ID_RESETTING:
                    if( audioService != null && playlist != null ) {
                        boolean changed;
                        // For the current track of the active list the player seeks to 0 and the
                        // cached progress resets; for another track only the cached progress
                        // resets, which needs the cache service.
                        if( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrent( trackIndex ) ) {
                            audioService.skipCount = 0;
                            audioService.setPreserveState(false);
                            audioService.seekTo( 0 );
                            if( cacheService != null ) {
                                String uri = playlist.getItemUri( trackIndex );
                                cacheService.setProgress( uri, 0 );
                            }
                            changed = true;
                        }
                        else if( cacheService != null ) {
                            String uri = playlist.getItemUri( trackIndex );
                            cacheService.setProgress( uri, 0 );
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        // The list is redrawn only when something was reset.
                        if( changed ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if( adapter != null ) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case CTX_MENU_GROUP_ID_CLEARING:
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( trackIndex );
                        if( audioItem != null ) {
                            // Deleting goes through the bound service, or through a DELETE intent
                            // when unbound.
                            if( cacheService != null ) {
                                cacheService.deleteCachedFile( audioItem.uri );
                            }
                            else {
                                Intent intent = new Intent( "com.lantevel.ilir7band.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra( "com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, skipping selected =
                    // true.
                    return super.onContextItemSelected( item );
            }
            selected = true;
        }
        else {
            selected = super.onContextItemSelected( item );
        }
        return selected;
    }

    //==============================================================================================
    // OPTIONS MENU
    //==============================================================================================

    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );
        // When share is enabled it always appears on the bar with the share icon; otherwise it is
        // removed.
        if( shareMenuEnabled ) {
            MenuItem item = menu.findItem( R.id.share );
            if( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else {
            menu.removeItem( R.id.share );
        }
        // The refresh item stays only for expandable lists, and a progress request made before the
        // menu existed is replayed here.
        if( needRefreshAction ) {
            refreshItem = menu.findItem( R.id.refresh );
            if( startProgressOnReady ) showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }
        // Calls the superclass overload that also takes the inflater and a false flag.
        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean selected = false;
        switch( item.getItemId() ) {
            case R.id.shuffle_mode_off:
                // Shuffle choices leave selected false, so the superclass also receives the item.
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.repeat_mode_off:
                // Repeat choices count as handled only when a playlist exists, though the mode is
                // set only in that case too.
                if( playlist != null ) {
                    selected = true;
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                }
                break;
            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    selected = true;
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                }
                break;
            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    selected = true;
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                selected = true;
                break;
            case R.id.refresh:
                // The list position is saved before rebuilding so the refreshed list reopens at
                // the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                selected = true;
                break;
            case R.id.stop:
                if( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                selected = true;
                break;
            case R.id.share: {
                String text = "";
                // With a prepared service the text comes from its now-playing text, skipping the
                // no-track string, plus the shareable uri; otherwise from the local current track.
                if( audioService != null && audioService.isPrepared() ) {
                    String trackName = audioService.getNowPlayingText();
                    text = "";
                    if( trackName != null && trackName.length() > 0 && !trackName.equals( getString( R.string.no_track ) ) ) {
                        text = getString( R.string.listening_to, trackName );
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if( currentTrack != null && currentTrack.isShareable() ) {
                        if( text.length() > 0 ) text += " ";
                        text += currentTrack.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    text = getListeningText( playlist.getCurrentItem() );
                }
                // An empty text falls back to the app name, so the share intent always carries
                // some text.
                if( text.length() == 0 ) text = getString( R.string.listening_to, AppInfo.getName( this, fallbackColor ) );
                Intent intent = new Intent( android.content.Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( android.content.Intent.EXTRA_TEXT, text );
                startActivity( intent );
                selected = true;
                break;
            }
        }
        return( selected || super.onOptionsItemSelected( item ) );
    }

    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if( subMenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Checks the submenu entry matching the stored shuffle mode, with any mode but
                // SEQUENTIAL treated as on.
                MenuItem subOn = subMenu.findItem( shuffleMode ==  Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if( subOn != null ) subOn.setChecked( true );
            }
        }
        item = menu.findItem( R.id.repeat_mode );
        if( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if( subMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat submenu entry defaults to off and then follows the stored mode.
                int id = R.id.repeat_mode_off;
                switch( repeatMode ) {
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
                MenuItem subOn = subMenu.findItem( id );
                if( subOn != null ) subOn.setChecked( true );
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    //==============================================================================================
    // DIALOGS
    //==============================================================================================

    protected Dialog onCreateDialog( int dialogId ) {
        Dialog dialog;
        switch( dialogId ) {
            // Unknown ids go to the superclass; the order of cases does not affect matching.
            default:
                dialog = super.onCreateDialog( dialogId );
                break;
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState reach into it later.
                trackInfoView = LayoutInflater.from(Audio296523.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio296523.this).setCancelable(true).setView( trackInfoView )
                        .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                                    public void onClick( DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo so the dialog
                                        // is not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            public void onCancel( DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog( Audio296523.this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                // An indeterminate spinner, since the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    public void onCancel( DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog so the next request
                        // builds a fresh one; with no task running, cancel only dismisses it.
                        if( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    protected void onPrepareDialog( int dialogId, Dialog dialog ) {
        super.onPrepareDialog( dialogId, dialog );

        switch( dialogId ) {
            case TRACK_INFO_DIALOG_ID:
                // Runs on every showing; each section is shown only when its text is non-empty,
                // and its heading and divider hide with it.
                if( showingTrackInfo && trackInfoView != null ) {
                    TextView titleTextView = ( TextView )trackInfoView.findViewById( R.id.title_text );
                    if( titleTextView != null ) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            // An empty title falls back to the track_has_no_title string.
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistTextView = ( TextView )trackInfoView.findViewById( R.id.artist_text );
                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE );
                        if( artistLine != null ) artistLine.setVisibility( View.VISIBLE );
                        if( artistTextView != null ) {
                            artistTextView.setText( trackInfoArtist );
                            artistTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if( artistHeading != null ) artistHeading.setVisibility( View.GONE );
                        if( artistLine != null ) artistLine.setVisibility( View.GONE );
                        if( artistTextView != null ) artistTextView.setVisibility( View.GONE );
                    }
                    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    TextView albumTextView = ( TextView )trackInfoView.findViewById( R.id.album_text );
                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if( albumHeading != null ) albumHeading.setVisibility( View.VISIBLE );
                        if( albumLine != null ) albumLine.setVisibility( View.VISIBLE );
                        if( albumTextView != null ) {
                            albumTextView.setText( trackInfoAlbum );
                            albumTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if( albumHeading != null ) albumHeading.setVisibility( View.GONE );
                        if( albumLine != null ) albumLine.setVisibility( View.GONE );
                        if( albumTextView != null ) albumTextView.setVisibility( View.GONE );
                    }
                    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    TextView yearTextView = ( TextView )trackInfoView.findViewById( R.id.year_text );
                    if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if( yearHeading != null ) yearHeading.setVisibility( View.VISIBLE );
                        if( yearLine != null ) yearLine.setVisibility( View.VISIBLE );
                        if( yearTextView != null ) {
                            yearTextView.setText( trackInfoYear );
                            yearTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if( yearHeading != null ) yearHeading.setVisibility( View.GONE );
                        if( yearLine != null ) yearLine.setVisibility( View.GONE );
                        if( yearTextView != null ) yearTextView.setVisibility( View.GONE );
                    }
                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastTextView = ( TextView )trackInfoView.findViewById( R.id.shoutcast_text );
                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.VISIBLE );
                        if( shoutcastLine != null ) shoutcastLine.setVisibility( View.VISIBLE );
                        if( shoutcastTextView != null ) {
                            shoutcastTextView.setText( trackInfoShoutcast );
                            shoutcastTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.GONE );
                        if( shoutcastLine != null ) shoutcastLine.setVisibility( View.GONE );
                        if( shoutcastTextView != null ) shoutcastTextView.setVisibility( View.GONE );
                    }

                    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    TextView descriptionTextView = ( TextView )trackInfoView.findViewById( R.id.description_text );
                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if( descriptionHeading != null ) descriptionHeading.setVisibility( View.VISIBLE );
                        if( descriptionLine != null ) descriptionLine.setVisibility( View.VISIBLE );
                        if( descriptionTextView != null ) {
                            descriptionTextView.setText( trackInfoDescription );
                            descriptionTextView.setVisibility( View.VISIBLE );
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // text height is known.
                            final ScrollView scrollView = ( ScrollView )trackInfoView.findViewById( R.id.scrollview );
                            if( scrollView != null ) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if( descriptionHeading != null ) descriptionHeading.setVisibility( View.GONE );
                        if( descriptionLine != null ) descriptionLine.setVisibility( View.GONE );
                        if( descriptionTextView != null ) descriptionTextView.setVisibility( View.GONE );
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG_ID:
                // The progress dialog's preparation starts the fetch: live streams use the
                // metadata task, asset files the asset task, other tracks the remote task.
                final AudioItem item = trackInfoItem;
                if( item != null ) {
                    if( item.mediaType.isLiveStream() ) {
                        // A stream whose uri equals lastBadHtml skips the fetch and shows the
                        // dialog with empty info.
                        if( isNewHtml( item.uri ) ) {
                            trackInfoItem = item;
                            MetadataFetchTask.ResolveListener listener = new MetadataFetchTask.ResolveListener() {
                                public void onResolved( TrackInfo2 info ) {
                                    showTrackInfo( item, info );
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask( listener );
                            this.trackInfoTask = metadataTask;
                            // The result returns through the listener to showTrackInfo, which
                            // closes the progress dialog.
                            metadataTask.execute( new String[] { item.uri } );
                        }
                        else {
                            showTrackInfo( item, TrackInfo2.empty() );
                        }
                    }
                    else {
                        trackInfoItem = item;
                        // Asset and remote fetches report through this listener, which is built
                        // with the activity and the item.
                        Audio296523_TrackInfoListener listener = new Audio296523_TrackInfoListener( this, item );
                        if( item.isAsset() ) {
                            AssetInfoTask assetTask = new AssetInfoTask( listener );
                            this.trackInfoTask = assetTask;
                            try {
                                String itemName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path joins the playlist folder and the item name:
                                // folder "music" and "a.mp3" give "music/a.mp3"; a null or empty
                                // folder leaves just "a.mp3".
                                String path = folder != null && !"".equals( folder ) ? folder + "/" + itemName : itemName;
                                assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                            }
                            catch( IOException e ) {
                                // When the asset cannot be opened, the task and item are cleared
                                // and the info dialog opens with empty info.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                trackInfoItem = null;
                                // an error occurred; show the dialog without extra info
                                if( handler != null ) {
                                    handler.post(
                                            new Runnable() {
                                                public void run() {
                                                    removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
                                                    showTrackInfo( item, TrackInfo2.empty() );
                                                }
                                            }
                                    );
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask( listener );
                            this.trackInfoTask = remoteTask;
                            remoteTask.execute( new String[] { item.uri } );
                        }
                    }
                }
                else {
                    // There is no track info to get; close the progress dialog.
                    if( handler != null ) {
                        // Posted so the dialog is removed after the current preparation call
                        // returns.
                        handler.post(
                                new Runnable() {
                                    public void run() {
                                        removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
                                    }
                                }
                        );
                    }
                }
                break;
        }
    }

}
