/*
 * Runs an audio playlist screen. It builds the playlist from resource arrays, or has a playlist
 * manager service load or expand it, and lists the tracks in a RecyclerView. Play, pause, stop,
 * seek and skip requests go to a bound AudioService, while a bound AudioCacheService handles
 * downloads. onStart binds both services and registers four broadcast receivers; onStop saves the
 * playlist, unbinds and unregisters them, and between the two the receivers feed service and
 * manager events back into the buttons, seek bar and list. The playlist field is shared with the
 * audio service: when the service already holds the same list the activity adopts the service's
 * instance, otherwise it hands its own over. Setting a track as a system sound, and fetching track
 * info into a dialog, are both multi-step flows whose progress is kept in fields that outlive
 * individual callbacks.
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
 * Acts as the click listener for every music control button and as the adapter's track-click and
 * context-menu listener, so one activity instance routes all user input for the list and the
 * controls.
 */
public class Audio296517 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean debugFlag = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and a style name each time it is asked.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    // Prefix of intent actions, extras and preference names:
    private static final String PACKAGE_NAME = "com.lantevel.ilir7band";

    // Permission request codes:
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * The three codes serve three roles: the value kept in pendingPermType, the request code given
     * to requestPermissions, and the switch key in checkStoragePermission and
     * onRequestPermissionsResult. They must stay distinct from each other and from -1, which marks
     * "no pending request".
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    // Request code of the write settings screen:
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    // Analytics:
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    // Playlist key:
    private static final String PLAYLIST_KEY = "Audio296517/playlist_778781_674900_296517";

    // Playlist
    private static final String PLAYLIST_FILENAME = "Audio296517_playlist.json";
    /**
     * 86,400,000 ms, one day; startPlaylistLoad passes it as the maximum age extra on a normal
     * start and in onRestart after a saved status, while onCreate passes 0 instead when a dialog
     * was being shown before a restore.
     */
    private static final long MAX_SYNC_AGE_MILLISECS = 86400000L;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both dialog ids go through showDialog, onCreateDialog, onPrepareDialog and removeDialog;
     * preparing the progress dialog is what starts the track info fetch, so showing it is the only
     * way that fetch begins.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Color theme
    private int toolbarColor;

    //
    // Member Variables

    // The current status text shown as the track title.
    private String statusText;

    // Playlist player
    private PlayerType playerType = PlayerType.STREAM;

    // Controls
    private Audio296517.CacheSyncTask cacheSyncTask;
    /**
     * Control views are looked up lazily and cached; onStop sets trackTitleView and seekBar to
     * null so they are looked up again after a restart, and playTrackAt clears trackTitleView so
     * updateSeekBar reloads the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track Info:
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog: showTrackInfo fills them, onPrepareDialog copies them
     * into the dialog's views, and onSaveInstanceState/onCreate carry them across recreation under
     * the matching TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up. It is saved as
     * a parcelable so a recreated activity knows a fetch was in progress, and cleared once info is
     * shown, the fetch is cancelled or the asset cannot be opened.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata came back null or empty; hasNewHtml compares
     * against it so a repeat request for that stream skips the network and shows empty info at
     * once. Saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    // Misc
    private Playlist playlist;
    private CacheTask cacheClient;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getId; the share paths pass it to
     * AppInfo.getName to get the fallback text.
     */
    int defaultColor = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyColorTheme replaces both in onCreate and again whenever
     * onToolbarSwatchReady runs, and the indicator methods read whichever values are current.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // Broadcast Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers only
     * when the field is null, and onStop unregisters and nulls it, so a start never registers a
     * second copy.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private boolean retainingConfig;

    // Current list position
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate before anything reads it; playTrackAt, onClick and the receivers call
     * recyclerView.getAdapter() without a null check, so they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;

    // Audio Service
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks; serviceStarted is set as soon as bindService
     * is requested, so a second onStart or a playTrackAt arriving before onServiceConnected does
     * not bind again. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects;
     * onStart binds again only when it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Feature switches: each gates both the context menu entry for a track and the matching branch
     * in onContextItemSelected, so a disabled entry is also ignored if its group id arrives
     * anyway.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share action is pinned to the toolbar; when false onCreateOptionsMenu removes
     * it from the menu.
     */
    private boolean shareInMenu = true;

    /**
     * Phase of the paused-time blink; each Blinker tick shows or hides the current time according
     * to this flag and then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity, the main
     * thread on Android; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();

    // Playlist Refresh
    private boolean pendingRefresh;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it through showRefreshAction once refreshMenuItem is available.
     * Saved as StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the playlist comes from the playlist manager (load/expand/save) instead of being
     * built directly from resources; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable and carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Non-null only while the menu keeps the refresh item; showRefreshAction and hideRefreshAction
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    // Detect rotation
    private int displayRotation = -1;

    // Track Info
    boolean showingTrackInfo;
    /**
     * The inflated body of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    // Storage permission request
    // These are set to -1 when a request is finished or cancelled, and set to
    // a value other than -1 when requesting a permission.
    private int pendingPermType = -1;
    /**
     * Track index waiting for a permission; -1 together with pendingPermType -1 means nothing is
     * pending, and onActivityResult resumes only when both differ from -1.
     */
    private int pendingPermTrack = -1;

    /**
     * Adopts the service on connect and reconciles playlists: the service's own instance is used
     * when it holds the same non-empty list, otherwise this activity's playlist is handed to it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( final ComponentName className, final IBinder service )
        {
            // The binder carries a reference to the service object itself, so calls are made
            // directly on the AudioService instance rather than through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The seek bar can only be enabled now that audioService is set; before the connection
            // it stays disabled.
            updateSeekBar();

            // A service that is already paused when the activity connects starts the blinking time
            // display straight away, matching what a Paused broadcast would do.
            if( audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if( blinkHelper != null )
                    blinkHelper.start();
            }

            if( playlist != null && audioService != null )
            {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if( servicePlaylist != null && servicePlaylist.getCount() != 0 )
                {
                    // Same playlist: switch the activity and the adapter to the service's
                    // instance, so current index and playback state are read from the object the
                    // service changes.
                    if( playlist.isSamePlaylist( servicePlaylist ) )
                    {
                        // Use the service's instance of the same playlist.
                        playlist = servicePlaylist;

                        // skipCount and preserve-state are reset whenever the activity takes over
                        // or hands over the service's playlist, here and in playTrackAt and the
                        // pause/stop/rewind menu cases.
                        audioService.skipCount = 0;
                        audioService.setPreserveState( false );

                        final PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.setPlaylist( servicePlaylist );
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it receives this activity's
                    // playlist; a different non-empty service playlist is left in place.
                    audioService.setPlaylist( playlist );
                    audioService.skipCount = 0;
                    audioService.setPreserveState( false );
                }

                // A pending refresh is carried out by starting the first track once the service is
                // available, and the flag is cleared so it runs once.
                if( pendingRefresh )
                {
                    playTrackAt( 0 );
                    pendingRefresh = false;
                }
            }

            // Indicators are redrawn from the saved preferences, since the service's modes may now
            // be the ones in effect.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected( final ComponentName className )
        {
            // Only the flag changes; audioService keeps its reference until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at this activity's cache file and then starts a
     * CacheSyncTask to reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( final ComponentName className, final IBinder service )
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Switching the cache file must come before the sync task runs, since the task's
            // hasItem/getItem lookups read the file now selected.
            audioCacheService.switchCacheFile( "Audio296517_cache.dat" );
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reads every value through this field, so it has to be assigned before
            // execute.
            cacheSyncTask.activity = Audio296517.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected( final ComponentName className )
        {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    // Blinks the current time while playback is paused.
    private Blinker blinkHelper = new Blinker( new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick runs on the Blinker's schedule; with the view missing nothing toggles, so
            // the blink phase is not advanced either.
            if( currentTimeView != null )
            {
                // Alternates visibility: with blinkVisible true the view is shown and the flag
                // becomes false, so the next tick hides it, giving an on/off cycle while paused.
                if( blinkVisible )
                    currentTimeView.setVisibility( View.VISIBLE );
                else
                    currentTimeView.setVisibility( View.INVISIBLE );

                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Periodically updates the seek bar progress while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Keeps the seek bar and time text in step with the service while it plays; updateSeekBar
        // posts the first run.
        @Override
        public final void run()
        {
            if( audioService != null )
            {
                if( seekBar != null )
                {
                    final int position = audioService.getCurrentPosition();

                    // A position of -1 is shown as "0:00" instead of being formatted.
                    if( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }
                    // Reschedules itself one second later only while the service reports playing,
                    // so the chain ends by itself after pause or stop.
                    if( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
        }
    };

    /**
     * Builds the share text "title (artist, album, year)", leaving out empty parts, and appends
     * the URI for shareable items; an item without a title uses its URI alone and a null item
     * gives an empty label. Example: title "Song", artist "A", year "1999", no album gives "Song
     * (A, 1999)", then " " plus the URI if shareable. The label is then put into the listening_to
     * format string.
     */
    private String buildTrackLabel( final AudioItem item )
    {
        String trackLabel = "";
        if( item != null )
        {
            final String title = item.title;
            if( title != null && title.length() > 0 )
            {
                // Include Artist, Album, Year:
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if( hasArtist || hasAlbum || hasYear )
                {
                    trackLabel = title + " (";
                    if( hasArtist )
                    {
                        trackLabel += artist;
                        if( hasAlbum )
                            trackLabel += ", " + album;
                        if( hasYear )
                            trackLabel += ", " + year;
                    }
                    else if( hasAlbum )
                    {
                        trackLabel += album;
                        if( hasYear )
                            trackLabel += ", " + year;
                    }
                    else if( hasYear )
                    {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                else
                {
                    trackLabel = title;
                }

                // Append URI if we should include it.
                //
                if( item.isShareable() )
                {
                    if( trackLabel.length() > 0 )
                        trackLabel += " ";
                    trackLabel += item.uri;
                }
            }
            else
            {
                final String uri = item.uri;
                if( uri != null && uri.length() > 0 )
                    trackLabel = item.uri;
            }
        }
        return getString( R.string.listening_to, trackLabel );
    }

    /**
     * Second step of the set-sound flow. It records the request, then either runs setAsSound at
     * once when write-storage permission is held, or asks for it with permType as the request code
     * so onRequestPermissionsResult can finish the job. When a rationale is needed, a confirm
     * dialog asks first and its OK button makes the request.
     */
    private void checkStoragePermission( int permType, int track )
    {
        // Check if we have file write permission.

        pendingPermType = permType;
        pendingPermTrack = track;

        if( android.support.v4.content.ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            // Should we show an explanation?
            if( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // Show an explanation to the user *asynchronously*. After the
                // user sees the explanation, try again to request the
                // permission.
                final String message
                        = getString( R.string.file_save_permission_request );

                showConfirmDialog( message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick( final DialogInterface dialog, final int which )
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter; both hold the same
                                // value here because the method stores permType into
                                // pendingPermType before showing the dialog.
                                ActivityCompat.requestPermissions( Audio296517.this,
                                        new String[]{
                                                Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE },
                                        pendingPermType );
                                break;

                            // Cancel, or any other button, abandons the request, so a later
                            // onActivityResult does not resume it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermType = -1;
                                pendingPermTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()

                {
                    @Override
                    public final void onCancel( final DialogInterface dialog )
                    {
                        // Dismissing the dialog with back or an outside touch is handled the same
                        // as Cancel.
                        pendingPermType = -1;
                        pendingPermTrack = -1;
                    }
                } );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permType );
            }
        }
        else
        {
            // Permission is already available, continue with the requested
            // operation.
            switch( permType )
            {
                // Permission already held, so the sound is set synchronously; an unknown permType
                // does nothing, and in every case the pending fields are cleared afterwards.
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound( track, RingtoneManager.TYPE_RINGTONE );
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound( track, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setAsSound( track, RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingPermType = -1;
            pendingPermTrack = -1;
        }
    }

    /**
     * Sends a LOAD request to the playlist manager service with the playlist file name and the
     * maximum age; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad( long maxAgeMillis )
    {
        Intent intent = new Intent( PACKAGE_NAME + ".Audio296517.PlaylistManager.action.LOAD", null, this,
                Audio296517_PlaylistManager.class );
        intent.putExtra( PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        intent.putExtra( PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    /**
     * End point of every info fetch. It clears the fetch state, then posts to the handler to
     * remove the progress dialog, fill the trackInfo fields from the item and the optional stream
     * info, and show the info dialog. Posting keeps the dialog calls on the handler's thread
     * whatever thread delivered the result.
     */
    void showTrackInfo( final AudioItem item, final TrackInfo2 info )
    {
        infoTask = null;
        pendingInfoItem = null;
        if( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                    final String separator = System.getProperty( "line.separator" );

                    // Format shoutcast info -- only if not null and not empty:
                    if( info == null || info == TrackInfo2.empty() )
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Format title -- only if not empty:
                        if( info.getSongTitle().length() > 0 )
                            trackInfoTitle = item.title + separator
                                + separator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines joined by the system line separator: online/offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each from a format string.
                        trackInfoShoutcast = (info.online != 0
                                ? getString( R.string.metadata_status_online )
                                : getString( R.string.metadata_status_offline )) + separator
                                + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + separator
                                + getString( R.string.metadata_peak_listeners, info.peakListeners ) + separator
                                + getString( R.string.metadata_max_listeners, info.maxListeners ) + separator
                                + getString( R.string.metadata_bitrate, info.bitrate )
                        ;
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three rows for fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A fresh dialog opens at the top; only a restored dialog uses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog( DIALOG_TRACK_INFO );

                    hasNewHtml( item.uri );
                }
            } );
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the mode in shared preferences and shows the optional message. In shuffle
     * mode the service copy is reshuffled unless hasSameShuffle returns true against the
     * activity's playlist.
     */
    private void setShuffleMode( final Playlist.ShuffleMode shuffleMode, final String message )
    {
        if( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        final Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;

        if( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                if( playlist == null || !servicePlaylist.hasSameShuffle( playlist ) )
                    servicePlaylist.shuffle();
        }

        updateShuffleIndicator( shuffleMode );

        // Save shuffle mode to preferences:
        final SharedPreferences prefs = getSharedPreferences( PACKAGE_NAME + ".AudioActivity", Context.MODE_PRIVATE );
        if( prefs != null )
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * SEQUENTIAL and any other value show the plain shuffle icon tinted with the secondary color;
     * SHUFFLE keeps the current icon and only switches the tint to the primary color.
     */
    private void updateShuffleIndicator( final Playlist.ShuffleMode shuffleMode )
    {
        final ImageButton shuffleIndicator
                = (ImageButton) findViewById( R.id.indicator_shuffle );

        if( shuffleIndicator != null )
        {
            switch( shuffleMode )
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the repeat icon in the secondary color; ALL_TRACKS uses the same
     * icon in the primary color; ONE_TRACK switches to the repeat-one icon in the primary color.
     */
    private void updateRepeatIndicator( final Playlist.RepeatMode repeatMode )
    {
        final ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if( repeatIndicator != null )
        {
            switch( repeatMode )
            {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    repeatIndicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeatIndicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the activity playlist, redraws the indicator
     * and stores the mode under REPEAT_MODE in the ".AudioActivity" preferences, the same store
     * getRepeatMode reads.
     */
    private void setRepeatMode( final Playlist.RepeatMode repeatMode, final String message )
    {
        if( audioService != null )
            audioService.setRepeatMode( repeatMode );

        if( playlist != null )
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator( repeatMode );

        // Save repeat mode to preferences:
        final SharedPreferences prefs = getSharedPreferences( PACKAGE_NAME + ".AudioActivity", Context.MODE_PRIVATE );

        if( prefs != null )
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * OK and Cancel share one click callback, which tells them apart by the button constant it
     * receives; back or an outside touch goes to the cancel callback, so callers must reset their
     * state in both.
     */
    private void showConfirmDialog( final String message,
                                    final DialogInterface.OnClickListener callback,
                                    final DialogInterface.OnCancelListener cancelCallback )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton(android.R.string.ok,  callback )
                .setNegativeButton(android.R.string.cancel,  callback )
                .setOnCancelListener( cancelCallback )
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing and holds this screen's playlist; in
     * every other case the play button shows. When both views exist exactly one is visible.
     */
    private void updatePlayPauseButtons( final boolean isPlaying )
    {
        final boolean hidePlay = isPlaying && isPlaylistPlaying();

        if( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if( playButton != null )
        {
            if( hidePlay )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if( pauseButton != null )
        {
            if( hidePlay )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    // Whether the cached file of the given URI exists.
    private boolean isDownloaded( final String uri )
    {
        // False whenever the cache service is unbound or the URI is null or empty; otherwise
        // checks for the file at the path the cache service gives for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File( audioCacheService.getFilePath( uri ) ).exists();
    }

    private boolean hasNewHtml( final String uri )
    {
        // False for a null URI, and for the stream remembered in lastBadHtml; true for any other
        // URI.
        return uri != null && !uri.equals( lastBadHtml );
    }

    /**
     * First step of the set-sound flow on systems that need write-settings access. OK opens the
     * system page for this package and the answer arrives in onActivityResult under
     * REQUEST_CODE_MANAGE_WRITE_SETTINGS, which continues with checkStoragePermission; Cancel or
     * dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission( final int permType, final int track )
    {
        // Operations that set the ringtone or notification sound require
        // the WRITE_SETTINGS permission, which can only be granted
        // by directing the user to an app settings screen.

        pendingPermType = permType;
        pendingPermTrack = track;

        // Display an explanation before showing app settings.
        //
        final String message = getString( R.string.write_settings_permission_request );

        showConfirmDialog( message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick( final DialogInterface dialog, final int which )
            {
                switch( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        // Open the write settings page for this app.
                        final Intent intent
                                = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse(
                                "package:" + Audio296517.this.getPackageName() ) );
                        startActivityForResult( intent,
                                REQUEST_CODE_MANAGE_WRITE_SETTINGS );
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermType = -1;
                        pendingPermTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()

        {
            @Override
            public final void onCancel( final DialogInterface dialog )
            {
                pendingPermType = -1;
                pendingPermTrack = -1;
            }
        } );
    }

    /**
     * Empty or null messages are dropped; otherwise the reused toast gets the new text and is
     * shown again.
     */
    private void showToast( final String message )
    {
        if( message != null && message.length() > 0 )
        {
            if( toast == null )
                toast = Toast.makeText( Audio296517.this, "", Toast.LENGTH_SHORT );
            if( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * A palette color of -1 means none was supplied: the primary color then comes from the toolbar
     * theme, or stays as it was if the theme attribute is missing. The secondary color starts
     * equal to the primary and is replaced by the theme-derived one when the attribute exists. The
     * controls and indicators are then tinted.
     */
    private void applyColorTheme( final int paletteColor )
    {
        // Without a palette color, use the color of the toolbar theme.
        if( paletteColor == -1 )
        {
            final int themeAttr = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if( themeAttr != 0 )
            {
                primaryColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, themeAttr ) );
            }
        }
        else
        {
            primaryColor = paletteColor;
        }

        // Initialize secondary color based on primary color.
        //
        secondaryColor = primaryColor;

        // Apply dark or light tint.
        //
        final int themeAttr = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if( themeAttr != 0 )
        {
            secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, themeAttr ), primaryColor );
        }

        final ImageView playButton = (ImageView) findViewById( R.id.play );
        if( playButton != null )
        {
            playButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        final ImageView pauseButton = (ImageView) findViewById( R.id.pause );
        if( pauseButton != null )
        {
            pauseButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        final TextView titleView = (TextView) findViewById( R.id.track_title );
        if( titleView != null )
        {
            titleView.setTextColor( primaryColor );
        }

        final TextView currentTimeView = (TextView) findViewById( R.id.time_current );
        if( currentTimeView != null )
        {
            currentTimeView.setTextColor( primaryColor );
        }

        final ImageView prevButton = (ImageView) findViewById( R.id.prev );
        if( prevButton != null )
        {
            prevButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        final ImageView nextButton = (ImageView) findViewById( R.id.next );
        if( nextButton != null )
        {
            nextButton.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        final ImageView shuffleIndicator
                = (ImageView) findViewById( R.id.indicator_shuffle );
        if( shuffleIndicator != null )
        {
            shuffleIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        }

        final ImageView repeatIndicator
                = (ImageView) findViewById( R.id.indicator_repeat );
        if( repeatIndicator != null )
        {
            repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        }

        final TextView totalTimeView = (TextView) findViewById( R.id.time_total );
        if( totalTimeView != null )
        {
            totalTimeView.setTextColor( primaryColor );
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and telephony present when a ringtone is wanted; each failure shows its own long
     * toast. When all pass, SetRingtoneService is started with the item, the playlist folder and
     * the sound type.
     */
    private void setAsSound( final int itemIndex, final int soundType )
    {
        final String storageState = Environment.getExternalStorageState();

        // Check if external storage is available.
        if( Environment.MEDIA_MOUNTED.equals( storageState ) )
        {
            if( playlist != null )
            {
                // Retrieve AudioItem info:
                AudioItem item = null;
                if( playlist.isValidIndex( itemIndex ) )
                    item = playlist.getItem( itemIndex );

                if( item != null )
                {
                    // Live streams are refused for every sound type; getSoundTypeName puts the
                    // type's name into the message.
                    if( item.mediaType.isLiveStream() )
                    {
                        // Live streams cannot be set as a sound.
                        final String error = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName( soundType ) );
                        Toast.makeText( Audio296517.this, error, Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        // Setting a ringtone on a device without telephony
                        // is not possible:
                        if( !hasTelephony()
                            && soundType == RingtoneManager.TYPE_RINGTONE )
                        {
                            Toast.makeText( Audio296517.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG ).show();
                        }
                        else
                        {
                            // Start the service:
                            final Intent intent = new Intent( this,
                                    SetRingtoneService.class );
                            intent.putExtra(
                                    PACKAGE_NAME + ".SetRingtoneService.AUDIO_ITEM", item );
                            intent.putExtra(
                                    PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder );
                            intent.putExtra( PACKAGE_NAME + ".SetRingtoneService.RINGTONE_TYPE",
                                    soundType );
                            startService( intent );
                        }
                    }
                }
                else
                {
                    Toast.makeText( Audio296517.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( Audio296517.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            final String error = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName( soundType ) );
            Toast.makeText( Audio296517.this, error, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Looks the view up lazily and ignores the text if the layout has no total-time view.
     */
    private void setTotalTime( final String text )
    {
        if( totalTimeView == null )
            totalTimeView = (TextView) findViewById( R.id.time_total );

        if( totalTimeView != null )
        {
            totalTimeView.setText( text );
        }
    }

    /**
     * Makes index the playlist's current track, hands the playlist to the service and sends the
     * play action with TRACK_INDEX. The item is taken from the adapter, so nothing is sent when
     * there is no adapter, no such item or no bound service. When not yet bound it also binds,
     * otherwise the seek bar is refreshed immediately.
     */
    private void playTrackAt( int index )
    {
        if( playlist != null )
            playlist.setCurrentIndex( index );

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        final AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem( index )
                : null;

        if( item != null )
        {
            if( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.skipCount = 0;
                audioService.setPreserveState( false );

                final Intent intent = new Intent( audioService.getPlayAction(),
                        null, this, audioService.getClass() );
                intent.putExtra( PACKAGE_NAME + ".extra.TRACK_INDEX", index );
                startService( intent );
                // Clearing the cached title view makes the next updateSeekBar call setTrackTitle
                // with the service's now-playing text.
                trackTitleView = null;
                if( !serviceBound )
                {
                    serviceStarted = true;

                    bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime( final String text )
    {
        if( currentTimeView == null )
            currentTimeView = (TextView) findViewById( R.id.time_current );

        if( currentTimeView != null )
        {
            currentTimeView.setText( text );
        }
    }

    private static String getEventName()
    {
        // Gives "audio_event" from the "Audio" activity type.
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and the callers here pass only these three.
     */
    private String getSoundTypeName( final int soundType )
    {
        String type;
        switch( soundType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString( R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString( R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:
                type = getString( R.string.alarm_sound );
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + soundType );
        }
        return type;
    }

    private void setTrackTitle( final String title )
    {
        // statusText mirrors the shown title so onSaveInstanceState can save it and the Stopped
        // and now-playing handlers can compare against it.
        statusText = title;
        if( trackTitleView == null )
            trackTitleView = (TextView) findViewById( R.id.track_title );

        if( trackTitleView != null )
        {
            trackTitleView.setText( title );
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * manager is given an empty playlist carrying this screen's key, modes and class name through
     * its static setter, together with the array ids, the file name and SAVE_AFTER_EXPANDING.
     * Refresh progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( PACKAGE_NAME + ".Audio296517.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio296517_PlaylistManager.class );

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
        builder.path = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // The playlist is placed in the manager's static slot before startService, so it is
        // already there when the EXPAND intent is handled.
        Audio296517_PlaylistManager.setAudio296517currentPlaylist( builder.build() );

        intent.putExtra( PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio296517_track_files );
        intent.putExtra( PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296517_track_titles );
        intent.putExtra( PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296517_track_descriptions );
        intent.putExtra( PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296517_track_types );

        intent.putExtra( PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        intent.putExtra( PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the row saved by savePlaylistState (row 0 if none was saved).
     */
    private void setupRecyclerAdapter()
    {
        if( recyclerView != null )
        {
            if( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio296517 ) );
            }
            else
            {
                // Update the adapter's playlist:
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if( adapter != null )
                    adapter.setPlaylist( playlist );
            }

            final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if( prefs != null )
            {
                final int listIndex = prefs.getInt( "listIndex", 0 );
                if( layoutManager != null )
                    layoutManager.scrollToPosition( listIndex );
            }

            if( pendingRefresh && playlist != null && audioService != null )
            {
                // With a pending refresh the first track starts when the service is stopped, or
                // paused on a different playlist; a service paused on this list keeps its
                // position.
                final boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );

                // If playback is stopped, or paused on another list, play the first track:
                //
                if( audioService.isStopped()
                        || audioService.isPaused() && !sameList )
                {
                    playTrackAt( 0 );
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * The preference is read first with OFF as default; Enum.valueOf never returns null, so the
     * fallback chain only runs when getSharedPreferences returns null, and a stored string that is
     * not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getSharedPreferences( PACKAGE_NAME + ".AudioActivity", Context.MODE_PRIVATE );
        if( prefs != null )
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );

        if( repeatMode == null )
        {
            if( playlist != null )
                repeatMode = playlist.repeatMode;
            else if( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL,
     * decides unless no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getSharedPreferences( PACKAGE_NAME + ".AudioActivity", Context.MODE_PRIVATE );
        if( prefs != null )
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );

        if( shuffleMode == null )
        {
            if( playlist != null )
                shuffleMode = playlist.shuffleMode;
            else if( audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), the playback state name
     * and the current track index in this activity's own preferences, a different store from the
     * ".AudioActivity" one used for modes. Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if( layoutManager != null )
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( index == RecyclerView.NO_POSITION )
                index = 0;

            final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if( prefs != null )
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if( editor != null )
                {
                    editor.putInt( "listIndex", index );

                    if( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True when the service holds this screen's playlist, whether playing, paused or stopped;
        // it does not mean audio is playing.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    private boolean canWriteSettings()
    {
        // Below API 23 write-settings access needs no runtime grant, so only newer systems ask
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite( this );
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction()
    {
        // With the menu built, expanding the refresh item's action view shows the progress;
        // without it the request is remembered for onCreateOptionsMenu.
        if( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction()
    {
        // Also clears any remembered request, so a later onCreateOptionsMenu does not show
        // progress again.
        if( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        startProgressWhenReady = false;
    }

    private void updateSeekBar()
    {
        // Looked up on every call, unlike the other views, since onStop clears the field.
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if( seekBar != null )
        {
            // The seek bar is only enabled while the service plays this playlist.
            if( audioService != null && isPlaylistPlaying() )
            {
                seekBar.setEnabled( true );

                // Maximum and position are only set when the service has a prepared track; before
                // that the progress is reset to 0.
                final boolean hasTrack = audioService.isPrepared();

                if( hasTrack )
                    seekBar.setMax( audioService.getDuration() );

                if( hasTrack )
                {
                    // Ensure track title was set, which also happens on broadcast notifications.
                    //
                    if( trackTitleView == null )
                        setTrackTitle( audioService.getNowPlayingText() );

                    // -1 from the service is shown as 0 and "0:00"; a real duration of -1 likewise
                    // shows "0:00" for the total.
                    int position = audioService.getCurrentPosition();

                    if( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }

                    int duration = audioService.getDuration();

                    if( duration != -1 )
                        setTotalTime( TimeFormatter.format( duration ) );
                    else
                        setTotalTime( "0:00" );

                    // Starts the once-a-second progressUpdater chain when playback is running.
                    if( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000 );
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // Replaced on each call; only user drags seek the service, and only while this
                // playlist is the service's, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged( final SeekBar bar, final int progress,
                                                         final boolean fromUser )
                    {
                        if( fromUser && audioService != null )
                        {
                            if( isPlaylistPlaying() )
                            {
                                audioService.seekTo( progress );
                            }
                            setCurrentTime(
                                    TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( final SeekBar bar )
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch( final SeekBar bar )
                    {
                    }
                } );

                final boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons( isPlaying );
            }
            else
            {
                seekBar.setEnabled( false );
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the playlist file; the playlist
     * is handed over through the static setter before the SAVE intent is sent.
     */
    private void savePlaylistToFile()
    {
        final Intent intent = new Intent( PACKAGE_NAME + ".Audio296517.PlaylistManager.action.SAVE", null, this,
                Audio296517_PlaylistManager.class );
        intent.putExtra( PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );

        Audio296517_PlaylistManager.setAudio296517currentPlaylist( playlist );

        startService( intent );
    }

    // Hands the given playlist to the audio service, keeping the current track
    // if the service already plays a matching list.
    private void syncServicePlaylist( final Playlist newPlaylist )
    {
        // Nothing happens without a bound service or a new playlist. When the service has no
        // playlist it simply receives the new one.
        if( audioService != null && newPlaylist != null )
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null )
            {
                // Called before any playlist comparison in this method.
                Playlist.init();

                // When the service's list is not equal to ours, the new list must be the same
                // playlist for it to replace the service's; a different playlist leaves the
                // service untouched.
                if( !servicePlaylist.isEqualTo( playlist ) )
                {
                    if( !servicePlaylist.isSamePlaylist( newPlaylist ) )
                        return;

                    // Rematch the current track index:
                    int anIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item matches what the service is
                    // actually playing; otherwise the playing item is looked up in the new list,
                    // first as an item, then by its URI. Example: service index 3 but the playing
                    // track sits at 5 in the new list gives index 5.
                    if( anIndex == -1
                            || !AudioItem.areSame( servicePlaylist.getItem( anIndex ),
                            audioService.getCurrentItem() ) )
                    {
                        final AudioItem item = audioService.getCurrentItem();
                        if( item != null )
                        {
                            anIndex = newPlaylist.indexOf( item );
                            if( anIndex == -1 )
                                anIndex = newPlaylist.indexOf( item.uri );
                        }
                        else
                        {
                            anIndex = -1;
                        }
                    }

                    // An index that cannot be found (-1) leaves the new list's current index as it
                    // was.
                    if( newPlaylist.isValidIndex( anIndex ) )
                        newPlaylist.setCurrentIndex( anIndex );
                }
                // The new list takes over the service's playback state, so the adapter shows the
                // track as playing, paused or stopped.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.skipCount = 0;
        }
    }

    // Implement AudioListAdapter.PlaylistItemListener:
    @Override
    public final void onTrackClick( final int index )
    {
        // Negative indexes are ignored; a valid tap starts that track through playTrackAt.
        if( index >= 0 )
        {
            playTrackAt( index );

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Implement AudioListAdapter.PlaylistContextListener:
    @Override
    public final void onCreateTrackContextMenu( final ContextMenu menu, final int index )
    {
        // The menu group id encodes the action and the item id carries the track index;
        // onContextItemSelected decodes both. Only the actions allowed by the feature switches,
        // telephony and cacheability are added.
        if( playlist != null && playlist.isValidIndex( index ) )
        {
            final AudioItem item = playlist.getItem( index );

            if( item != null )
            {
                menu.setHeaderTitle( item.title );
                // Track info is offered only when the item exists; a null item gets the generic
                // menu title instead.
                menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if( ringtoneAllowed && hasTelephony() )
                menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
            if( notificationAllowed )
                menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
            if( alarmAllowed )
                menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
            if( shareAllowed )
                menu.add( 4, index, 0, R.string.audio_context_menu_share );
            // Remote files can be downloaded into the cache and deleted from it.
            if( item != null && item.isCacheable() )
            {
                menu.add( 11, index, 0, R.string.audio_context_menu_download_and_play );
                menu.add( 12, index, 0, R.string.audio_context_menu_download );
                menu.add( 13, index, 0, R.string.audio_context_menu_cancel_download );
                menu.add( 19, index, 0, R.string.audio_context_menu_delete_download );
            }
        }
    }

    // Implement AndromoActivity:

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker, passing this activity and the "material" style
        // name.
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio296517_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        // The write settings screen was dismissed.
        //
        if( requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS )
        {
            // Back from the system write-settings page: if access is now granted the flow resumes
            // at the storage permission step with the remembered type and track; if not, the
            // pending request is dropped.
            if( canWriteSettings() )
            {
                // Retry the pending request, if any.
                //
                if( pendingPermType != -1 && pendingPermTrack != -1 )
                    checkStoragePermission( pendingPermType, pendingPermTrack );
            }
            else
            {
                pendingPermType = -1;
                pendingPermTrack = -1;
            }
        }

        // The base class still receives every result, including this one.
        super.onActivityResult( requestCode, resultCode, intent );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Music control buttons:
    @Override
    public void onClick( final View view )
    {
        if( view != null )
        {
            // Dispatches on the view id; every action except local prev/next needs the bound
            // service and does nothing without it.
            final int vid = view.getId();

            if( vid == R.id.play )
            {
                if( audioService != null )
                {
                    // The service receives this screen's playlist before the play intent, so play
                    // always resumes this list at its current index (0 when there is no playlist).
                    audioService.setPlaylist( playlist );
                    audioService.skipCount = 0;

                    final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( PACKAGE_NAME + ".extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( PACKAGE_NAME + ".extra.PLAYER_TYPE", 0 );

                    startService( intent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if( vid == R.id.pause )
            {
                if( audioService != null )
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
            else if( vid == R.id.stop )
            {
                if( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
            else if( vid == R.id.prev )
            {
                // When the service holds this list, prev and next go to the service; otherwise
                // only the local cursor moves and the list redraws, without starting playback.
                if( isPlaylistPlaying() )
                {
                    startService( new Intent( audioService.getPreviousAction(),
                            null, this, audioService.getClass() ) );
                }
                else
                {
                    if( playlist != null )
                    {
                        playlist.movePrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText( Audio296517.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG )
                                .show();
                    }
                }
            }
            else if( vid == R.id.next )
            {
                if( isPlaylistPlaying() )
                {
                    startService( new Intent( audioService.getNextAction(),
                            null, this, audioService.getClass() ) );
                }
                else
                {
                    if( playlist != null )
                    {
                        playlist.moveNext( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText( Audio296517.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG )
                                .show();
                    }
                }
            }
            else if( vid == R.id.indicator_shuffle )
            {
                final Playlist.ShuffleMode currentMode = getShuffleMode();

                // Toggles between SEQUENTIAL and SHUFFLE, reading the stored preference so the
                // toggle agrees with the indicator.
                if( currentMode == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                            getString( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                            getString( R.string.audio_shuffle_is_off ) );
            }
            else if( vid == R.id.indicator_repeat )
            {
                final Playlist.RepeatMode currentMode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch( currentMode )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF,
                                getString( R.string.repeat_is_off ) );
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected( final MenuItem item )
    {
        boolean result = false;

        // The item id is the track index set in onCreateTrackContextMenu; -1 means the item did
        // not come from that menu.
        final int position = item.getItemId();
        if( position != -1 )
        {
            switch( item.getGroupId() )
            {
                case 1: // Ringtone
                    if( ringtoneAllowed )
                    {
                        // Without write-settings access the settings page is requested first and
                        // onActivityResult continues to the storage check; with it, the storage
                        // check runs directly and ends in setAsSound.
                        if( canWriteSettings() )
                        {
                            checkStoragePermission(
                                    PERMISSION_REQUEST_SET_RINGTONE,
                                    position );
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_SET_RINGTONE,
                                    position );
                        }
                    }
                    break;

                case 2: // Notification sound
                    if( notificationAllowed )
                    {
                        if( canWriteSettings() )
                        {
                            checkStoragePermission(
                                    PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
                                    position );
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
                                    position );
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if( alarmAllowed )
                    {
                        if( canWriteSettings() )
                        {
                            checkStoragePermission(
                                    PERMISSION_REQUEST_SET_ALARM_SOUND,
                                    position );
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_SET_ALARM_SOUND,
                                    position );
                        }
                    }
                    break;

                case 4: // Share
                    if( shareAllowed )
                    {
                        Intent shareIntent = null;

                        if( playlist != null )
                        {
                            final AudioItem audioItem = playlist.getItem( position );

                            if( audioItem != null )
                            {
                                // Falls back to the app name inside the listening_to text if the
                                // label comes back empty.
                                String message = buildTrackLabel( audioItem );

                                if( message.length() == 0 )
                                    message = getString( R.string.listening_to,
                                            AppInfo.getName( this, defaultColor ) );

                                shareIntent = new Intent( android.content.Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, message );
                            }
                            else
                            {
                                Toast.makeText( Audio296517.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( Audio296517.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG ).show();
                        }

                        if( shareIntent != null )
                            startActivity( shareIntent );
                    }
                    break;

                case 6: // Track info
                    if( playlist != null )
                    {
                        final AudioItem audioItem = playlist.getItem( position );

                        if( audioItem != null )
                        {
                            audioItem.mediaType.isLiveStream();
                            pendingInfoItem = audioItem;
                            // Only the item is stored and the progress dialog shown; preparing
                            // that dialog starts the fetch for pendingInfoItem.
                            showDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                    break;

                case 11: // Download and play
                    if( playlist != null )
                    {
                        final AudioItem audioItem = playlist.getItem( position );

                        // Live streams and non-cacheable items are never downloaded. With the
                        // cache service bound the call is direct; otherwise a DOWNLOAD intent
                        // starts the service with the URI and AUTOPLAY true, and
                        // AudioCacheServiceReceiver plays the track when a DOWNLOADED or
                        // ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
                        if( audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLiveStream() )
                        {
                            if( audioCacheService != null )
                            {
                                audioCacheService.download( audioItem.uri, false, true );
                            }
                            else
                            {
                                // Start the service:
                                final Intent intent = new Intent( PACKAGE_NAME + ".AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( PACKAGE_NAME + ".extra.FROM_URI", audioItem.uri );
                                intent.putExtra( PACKAGE_NAME + ".extra.AUTOPLAY", true );
                                startService( intent );
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // Download
                    if( playlist != null )
                    {
                        final AudioItem audioItem = playlist.getItem( position );

                        // Same as download-and-play, with AUTOPLAY false so the receiver only
                        // redraws the list.
                        if( audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLiveStream() )
                        {
                            if( audioCacheService != null )
                            {
                                audioCacheService.download( audioItem.uri, false, false );
                            }
                            else
                            {
                                // Start the service:
                                final Intent intent = new Intent( PACKAGE_NAME + ".AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( PACKAGE_NAME + ".extra.FROM_URI", audioItem.uri );
                                intent.putExtra( PACKAGE_NAME + ".extra.AUTOPLAY", false );
                                startService( intent );
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    if( playlist != null )
                    {
                        // Cancelling needs the bound cache service; without it the choice does
                        // nothing.
                        if( audioCacheService != null )
                        {
                            final AudioItem audioItem = playlist.getItem( position );

                            if( audioItem != null )
                                audioCacheService.cancelDownload( audioItem.uri );
                        }
                    }
                    break;

                // Play and Resume both restart the track at that index through playTrackAt.
                case 14: // Play
                    playTrackAt( position );
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Resume
                    playTrackAt( position );
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    if( audioService != null && playlist != null )
                    {
                        // Pause and Stop act only when the service holds this list and the chosen
                        // row is its current track.
                        boolean needPause = playlist.isSamePlaylist( audioService.getPlaylist() )
                                && playlist.isCurrent( position );
                        if( needPause )
                        {
                            audioService.skipCount = 0;
                            audioService.setPreserveState( false );
                            startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                        }
                    }
                    break;

                case 17: // Stop
                    if( audioService != null && playlist != null )
                    {
                        boolean needStop = playlist.isSamePlaylist( audioService.getPlaylist() )
                                && playlist.isCurrent( position );
                        if( needStop )
                        {
                            audioService.skipCount = 0;
                            audioService.setPreserveState( false );
                            final Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;

                case 18: // Rewind
                    // On the current track of this list the service seeks to 0 and the cached
                    // progress resets; on any other row only the cached progress resets, which
                    // needs the cache service. The list redraws only if something changed.
                    boolean invalidate = false;

                    if( audioService != null && playlist != null )
                    {
                        boolean needRewind = playlist.isSamePlaylist( audioService.getPlaylist() )
                                && playlist.isCurrent( position );
                        if( needRewind )
                        {
                            audioService.skipCount = 0;
                            audioService.setPreserveState( false );
                            audioService.seekTo( 0 );
                            if( audioCacheService != null )
                                audioCacheService.setProgress( playlist.getItemUri( position ), 0 );
                            invalidate = true;
                        }
                        else if( audioCacheService != null )
                        {
                            audioCacheService.setProgress( playlist.getItemUri( position ), 0 );
                            invalidate = true;
                        }
                    }

                    if( invalidate )
                    {
                        // Refresh UI:
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    break;

                case 19: // Delete download
                    if( playlist != null )
                    {
                        final AudioItem audioItem = playlist.getItem( position );
                        if( audioItem != null )
                        {
                            // Deleting goes straight to the bound cache service, otherwise through
                            // a DELETE intent that starts it.
                            if( audioCacheService != null )
                            {
                                audioCacheService.deleteCachedFile( audioItem.uri );
                            }
                            else
                            {
                                // Start the service:
                                Intent intent = new Intent( PACKAGE_NAME + ".AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( PACKAGE_NAME + ".extra.FROM_URI", audioItem.uri );
                                startService( intent );
                            }
                        }
                    }
                    break;

                // Unknown groups return the base result directly and skip the shared true result
                // below.
                default:
                    return super.onContextItemSelected( item );
            }
            // All cases except the default will end up here:
            result = true;
        }
        else
        {
            // Outside of a context menu, the item id is -1.
            // Delegate to super handling.
            result = super.onContextItemSelected( item );
        }
        return result;
    }

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        // The base class runs first; the views looked up below must already be in place when it
        // returns.
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio296517_activity_title );

        // Inflate the music controls layout:
        final ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        // Replaces the stub with the music controls layout; NO_ID keeps the inflated root's own id
        // instead of giving it the stub's.
        if( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            View musicControls = stub.inflate();
            if( musicControls == null )
                stub.setVisibility( View.GONE );
        }

        if( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if( playButton != null )
            playButton.setOnClickListener( this );

        if( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if( pauseButton != null )
            pauseButton.setOnClickListener( this );

        final ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if( prevButton != null )
            prevButton.setOnClickListener( this );

        final ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if( nextButton != null )
            nextButton.setOnClickListener( this );

        // Hook up the shuffle and repeat indicator buttons
        final ImageButton shuffleIndicator
                = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( shuffleIndicator != null )
        {
            shuffleIndicator.setOnClickListener( this );
        }

        final ImageButton repeatIndicator
                = (ImageButton) findViewById( R.id.indicator_repeat );
        if( repeatIndicator != null )
            repeatIndicator.setOnClickListener( this );

        // The recycler and its layout manager are set up before any playlist arrives, since
        // setupRecyclerAdapter and savePlaylistState read them.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Filled once; an instance that already has a value keeps it.
        if( defaultColor == -1 )
            defaultColor = AppInfo.getId( this );

        boolean showingDialog;

        // Restores the dialog and title state written by onSaveInstanceState, using the same keys.
        if( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingInfoItem
                    = savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A restored fetch or a restored info dialog both count as a dialog being shown, which
            // changes the maximum age of the playlist load below.
            showingDialog = pendingInfoItem != null || showingTrackInfo;

            // Restore member variables
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null )
                setTrackTitle( statusText );

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            showingDialog = false;
        }

        // Initialize member variables
        pendingRefresh = false;

        // If the playlist manager is not busy with this playlist, an expandable playlist is loaded
        // from its file and any other playlist is built synchronously from the resource arrays. If
        // it is busy, only the flags are set and the result arrives later through
        // PlaylistManagerReceiver.
        if( !Audio296517_PlaylistManager.isAudio296517loadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio296517_track_types, R.array.Audio296517_track_files );

            if( playlistExpandable )
            {
                needRefreshAction = true;

                // A normal start accepts a saved playlist up to one day old; while a dialog is
                // shown or restored the load is sent with a maximum age of 0.
                final long maxAge = !showingTrackInfo && !showingDialog
                        ? MAX_SYNC_AGE_MILLISECS : 0L;

                startPlaylistLoad( maxAge );
            }
            else
            {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
                builder.path = PLAYLIST_KEY;
                // Builds the playlist straight from the files, titles, descriptions and track
                // types arrays, with modes read from preferences, so the list is ready without the
                // manager.
                final Playlist.PlaylistExpander resourceBuilder = builder.addTracks( this,
                        R.array.Audio296517_track_files, R.array.Audio296517_track_titles,
                        R.array.Audio296517_track_descriptions, R.array.Audio296517_track_types );
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                setupRecyclerAdapter();
            }
        }
        else
        {
            // A manager that is busy on a fresh start still decides whether the refresh item is
            // needed; after recreation the saved flags are used instead.
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio296517_track_types, R.array.Audio296517_track_files );
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh progress, or defers it until the menu
            // exists.
            if( Audio296517_PlaylistManager.isAudio296517expanding( this ) )
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Loads a content ad into the layout's ad container.
        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if( display != null )
            displayRotation = display.getRotation();

        // Applies theme-derived colors now; onToolbarSwatchReady applies them again once a palette
        // or swatch color arrives.
        applyColorTheme( -1 );
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog result = null;

        switch( id )
        {
        // The info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its fields; OK and cancel both clear showingTrackInfo so a
        // later restore does not reopen it.
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

            result = new android.support.v7.app.AlertDialog.Builder( this )
                            .setCancelable(true)
                            .setView( trackInfoView )
                            .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick( DialogInterface dialog, int whichButton )
                                {
                                    showingTrackInfo = false;
                                }
                            } )
                            .setOnCancelListener( new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel( DialogInterface dialog )
                                {
                                    showingTrackInfo = false;
                                }
                            } )
                            .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate progress shown while info is fetched; cancelling it cancels the
            // running task and removes the dialog so the next request builds a new one.
            ProgressDialog progressDialog = new ProgressDialog( this );
            result = progressDialog;
            progressDialog.setMessage( getString( R.string.getting_track_info ) );
            progressDialog.setIndeterminate( true );
            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    // Only a running task is cleaned up here; cancelling with no task in flight
                    // leaves pendingInfoItem as is.
                    if( infoTask != null )
                    {
                        infoTask.cancel( true );
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                    }
                }
            } );

            break;

        default:
            result = super.onCreateDialog( id );
            break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();

        // Populate the menu.
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // With sharing in the menu the share item is always shown as an action with the share
        // icon; otherwise it is removed.
        if( shareInMenu )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is replayed now that the item can be found.
        if( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if( startProgressWhenReady )
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A fetch still running is cancelled so its result cannot reach a destroyed activity, and
        // the service reference is dropped.
        if( infoTask != null )
        {
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        final int itemId = item.getItemId();

        // If the option was handled here, return true.
        boolean resultHandled = false;

        // Repeat items and the other actions mark themselves handled; the shuffle items change the
        // mode but leave the result false, so the base class also sees them.
        switch( itemId )
        {
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            // Repeat changes from the menu apply only once a playlist exists.
            case R.id.repeat_mode_off:
                if( playlist != null )
                {
                    resultHandled = true;
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null )
                {
                    resultHandled = true;
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null )
                {
                    resultHandled = true;
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                }
                break;

            // Saves the scroll position first, then re-expands the playlist from resources and
            // shows refresh progress.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                resultHandled = true;
                break;

            case R.id.share:
                String message = "";

                // With a prepared track the share text comes from the service's now-playing text,
                // skipping the no_track placeholder, plus the URI for shareable items; otherwise
                // the current playlist item's label is used.
                if( audioService != null && audioService.isPrepared() )
                {
                    String audioName = audioService.getNowPlayingText();

                    if( audioName != null && audioName.length() > 0
                            && !audioName.equals( getString( R.string.no_track ) ) )
                        message = getString( R.string.listening_to, audioName );

                    final AudioItem item2 = audioService.getCurrentItem();
                    if( item2 != null && item2.isShareable() )
                    {
                        if( message.length() > 0 )
                            message += " ";

                        message += item2.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    final AudioItem item2 = playlist.getCurrentItem();

                    message = buildTrackLabel( item2 );
                }

                // Empty text falls back to "listening to" with the app name, so the share intent
                // always carries some text.
                if( message.length() == 0 )
                {
                    final String appName = AppInfo.getName( this, defaultColor );
                    message = getString( R.string.listening_to, appName );
                }

                final Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, message );
                startActivity( shareIntent );
                resultHandled = true;
                break;

            case R.id.stop:
                if( audioService != null )
                    startService( new Intent( audioService.getStopAction(),
                            null, this, audioService.getClass() ) );
                resultHandled = true;
                break;

            // Always answers with a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track,
                        Toast.LENGTH_LONG ).show();
                resultHandled = true;
                break;
        }

        if( !resultHandled )
            resultHandled = super.onOptionsItemSelected( item );

        return resultHandled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position and playback snapshot are stored on every pause, so
        // setupRecyclerAdapter can restore the row later.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // Runs on every showDialog; for the info dialog it copies the trackInfo fields into the
        // views, and for the progress dialog it starts the fetch.
        super.onPrepareDialog( id, dialog );

        if( id == DIALOG_TRACK_INFO )
        {
            // Fields are applied only while the dialog is meant to be showing and its view exists.
            if( showingTrackInfo && trackInfoView != null )
            {
                final TextView titleView
                        = (TextView) trackInfoView.findViewById( R.id.title_text );
                if( titleView != null )
                {
                    if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        titleView.setText( trackInfoTitle );
                    else
                        titleView.setText( getString( R.string.track_has_no_title ) );
                }

                final View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
                final View artistLineView = trackInfoView.findViewById( R.id.artist_line );
                final TextView artistView
                        = (TextView) trackInfoView.findViewById( R.id.artist_text );
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider and text only for a non-empty value; otherwise all three are hidden.
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if( artistHeadingView != null )
                        artistHeadingView.setVisibility( View.VISIBLE );
                    if( artistLineView != null )
                        artistLineView.setVisibility( View.VISIBLE );
                    if( artistView != null )
                    {
                        artistView.setText( trackInfoArtist );
                        artistView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( artistHeadingView != null )
                        artistHeadingView.setVisibility( View.GONE );
                    if( artistLineView != null )
                        artistLineView.setVisibility( View.GONE );
                    if( artistView != null )
                        artistView.setVisibility( View.GONE );
                }

                final View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
                final View albumLineView = trackInfoView.findViewById( R.id.album_line );
                final TextView albumView
                        = (TextView) trackInfoView.findViewById( R.id.album_text );
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if( albumHeadingView != null )
                        albumHeadingView.setVisibility( View.VISIBLE );
                    if( albumLineView != null )
                        albumLineView.setVisibility( View.VISIBLE );
                    if( albumView != null )
                    {
                        albumView.setText( trackInfoAlbum );
                        albumView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( albumHeadingView != null )
                        albumHeadingView.setVisibility( View.GONE );
                    if( albumLineView != null )
                        albumLineView.setVisibility( View.GONE );
                    if( albumView != null )
                        albumView.setVisibility( View.GONE );
                }

                final View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
                final View yearLineView = trackInfoView.findViewById( R.id.year_line );
                final TextView yearView
                        = (TextView) trackInfoView.findViewById( R.id.year_text );
                if( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if( yearHeadingView != null )
                        yearHeadingView.setVisibility( View.VISIBLE );
                    if( yearLineView != null )
                        yearLineView.setVisibility( View.VISIBLE );
                    if( yearView != null )
                    {
                        yearView.setText( trackInfoYear );
                        yearView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( yearHeadingView != null )
                        yearHeadingView.setVisibility( View.GONE );
                    if( yearLineView != null )
                        yearLineView.setVisibility( View.GONE );
                    if( yearView != null )
                        yearView.setVisibility( View.GONE );
                }

                final View shoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                final View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
                final TextView shoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if( shoutcastHeadingView != null )
                        shoutcastHeadingView.setVisibility( View.VISIBLE );
                    if( shoutcastLineView != null )
                        shoutcastLineView.setVisibility( View.VISIBLE );
                    if( shoutcastView != null )
                    {
                        shoutcastView.setText( trackInfoShoutcast );
                        shoutcastView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( shoutcastHeadingView != null )
                        shoutcastHeadingView.setVisibility( View.GONE );
                    if( shoutcastLineView != null )
                        shoutcastLineView.setVisibility( View.GONE );
                    if( shoutcastView != null )
                        shoutcastView.setVisibility( View.GONE );
                }

                final View descriptionHeadingView = trackInfoView.findViewById( R.id.description_heading );
                final View descriptionLineView = trackInfoView.findViewById( R.id.description_line );
                final TextView descriptionView
                        = (TextView) trackInfoView.findViewById( R.id.description_text );
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if( descriptionHeadingView != null )
                        descriptionHeadingView.setVisibility( View.VISIBLE );
                    if( descriptionLineView != null )
                        descriptionLineView.setVisibility( View.VISIBLE );
                    if( descriptionView != null )
                    {
                        descriptionView.setText( trackInfoDescription );
                        descriptionView.setVisibility( View.VISIBLE );

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById( R.id.scrollview );

                        if( scrollView != null )
                        {
                            // The scroll is posted so it runs after the dialog lays out; scrolling
                            // before layout would have no content height to scroll within.
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if( descriptionHeadingView != null )
                        descriptionHeadingView.setVisibility( View.GONE );
                    if( descriptionLineView != null )
                        descriptionLineView.setVisibility( View.GONE );
                    if( descriptionView != null )
                        descriptionView.setVisibility( View.GONE );
                }
            }
        }
        else if( id == DIALOG_GETTING_TRACK_INFO )
        {
            // Starts the right fetch for pendingInfoItem: stream metadata for live streams, asset
            // metadata for bundled assets and remote metadata otherwise. Every path ends in
            // showTrackInfo, which removes this dialog.
            final AudioItem item = pendingInfoItem;

            if( item != null )
            {
                if( item.mediaType.isLiveStream() )
                {
                    // A stream remembered as having no usable info skips the network and shows
                    // empty info at once.
                    if( hasNewHtml( item.uri ) )
                    {
                        pendingInfoItem = item;
                        // The listener records a null or empty result in lastBadHtml before
                        // showing it, so the next request for that stream is answered without
                        // fetching.
                        final MetadataFetchTask.ResolveListener recipient = new MetadataFetchTask.ResolveListener()
                        {
                            @Override
                            public void onResolved( final TrackInfo2 streamInfo )
                            {
                                // Remember a stream without usable info.
                                if( streamInfo == null || TrackInfo2.empty() == streamInfo )
                                    lastBadHtml = item.uri;
                                showTrackInfo( item, streamInfo );
                            }
                        };
                        final MetadataFetchTask remoteTask
                                = new MetadataFetchTask( recipient );
                        infoTask = remoteTask;
                        remoteTask.execute( new String[]{ item.uri } );
                    }
                    else
                    {
                        showTrackInfo( item, TrackInfo2.empty() );
                    }
                }
                else
                {
                    pendingInfoItem = item;
                    final Audio296517_TrackInfoListener recipient = new Audio296517_TrackInfoListener( this, item );

                    if( item.isAsset() )
                    {
                        final AssetInfoTask assetTask
                                = new AssetInfoTask( recipient );
                        infoTask = assetTask;
                        try
                        {
                            // Assets are opened relative to the playlist folder when one is set,
                            // e.g. folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if( folder != null && !"".equals( folder ) )
                                uri = folder + "/" + uri;

                            final AssetFileDescriptor afd = getAssets().openFd( uri );
                            assetTask.execute( new AssetFileDescriptor[]{ afd } );
                        }
                        catch( IOException exc )
                        {
                            // An asset that cannot be opened clears the fetch state and falls back
                            // to showing the item's own info with no stream data.
                            exc.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if( handler != null )
                            {
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                                        showTrackInfo( item, TrackInfo2.empty() );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        final RemoteInfoTask streamTask
                                = new RemoteInfoTask( recipient );
                        infoTask = streamTask;
                        streamTask.execute( new String[]{ item.uri } );
                    }
                }
            }
            else
            {
                // Without a pending item, for example after a restore that saved none, the dialog
                // is removed in a posted step instead of during its own preparation.
                if( handler != null )
                {
                    handler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    } );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Checks the radio items that match the stored modes each time the menu opens, so the menu
        // follows changes made with the indicator buttons.
        final MenuItem shuffleModeItem = menu.findItem( R.id.shuffle_mode );
        if( shuffleModeItem != null )
        {
            final SubMenu shuffleModeGroup = shuffleModeItem.getSubMenu();
            if( shuffleModeGroup != null )
            {
                MenuItem item = shuffleModeGroup.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );

                if( item != null )
                    item.setChecked( true );
            }
        }

        final MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode );
        if( repeatModeItem != null )
        {
            final SubMenu repeatModeGroup = repeatModeItem.getSubMenu();
            if( repeatModeGroup != null )
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final int id;

                // Unknown repeat modes check the Off item.
                switch( repeatMode )
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatModeGroup.findItem( id );

                if( item != null )
                    item.setChecked( true );
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions,
                                            int [] grantResults )
    {
        // The request code is the permission type, so each case knows which sound to set; a grant
        // uses the track remembered in pendingPermTrack, and a denial or an empty result array
        // does nothing.
        switch( requestCode )
        {
        case PERMISSION_REQUEST_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if( grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setAsSound( pendingPermTrack, RingtoneManager.TYPE_RINGTONE );
            }
            break;

        case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
            // If request is cancelled, the result arrays are empty.
            if( grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setAsSound( pendingPermTrack,
                        RingtoneManager.TYPE_NOTIFICATION );
            }
            break;

        case PERMISSION_REQUEST_SET_ALARM_SOUND:
            // If request is cancelled, the result arrays are empty.
            if( grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setAsSound( pendingPermTrack, RingtoneManager.TYPE_ALARM );
            }
            break;

        default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            break;
        }

        // The request is finished.
        pendingPermType = -1;
        pendingPermTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are resumed: an EXPANDED status triggers a new expansion and a
        // SAVED status a load accepting a day-old file; any other status is left alone.
        if( playlistExpandable )
        {
            AdManager.refresh();

            final PlaylistStatus status = Audio296517_PlaylistManager.getAudio296517Status( this );
            if( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if( status == PlaylistStatus.SAVED )
            {
                startPlaylistLoad( MAX_SYNC_AGE_MILLISECS );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( final Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // The pending item is written only when a fetch is in flight, so a missing key on restore
        // means no fetch to resume.
        if( pendingInfoItem != null )
            outState.putParcelable( "GettingTrackInfo", pendingInfoItem );
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // known value is kept in the field.
        if( showingTrackInfo && trackInfoView != null )
        {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );

            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Binds to the audio service once per start and registers the four receivers. onStop undoes
     * both.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        // Binding is requested once per start; serviceStarted blocks a second request until onStop
        // resets it.
        if( !serviceBound && !serviceStarted )
        {
            serviceStarted = true;

            final Intent intent = new Intent( PACKAGE_NAME + ".audio.action.START",
                    null, this, AudioService.class );
            intent.putExtra( PACKAGE_NAME + ".extra.PLAYER_TYPE", 0 );
            bindService( intent, serviceConnection,
                    Context.BIND_AUTO_CREATE );
        }
        if( !cacheServiceBound )
        {
            // The cache service is bound on each start when not bound; its connection callback
            // starts the cache sync.
            bindService( new Intent( PACKAGE_NAME + ".AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        if( audioServiceReceiver == null )
        {
            // Playback broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter iFilter = new IntentFilter(
                    PACKAGE_NAME + ".broadcast.STATE_CHANGED" );
            iFilter.addAction( PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED" );
            iFilter.addAction( PACKAGE_NAME + ".broadcast.POSITION_CHANGED" );
            iFilter.addAction( PACKAGE_NAME + ".broadcast.TRACK_CHANGED" );
            iFilter.addAction( PACKAGE_NAME + ".broadcast.ERROR" );
            iFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
                registerReceiver( audioServiceReceiver, iFilter );
        }

        if( ringtoneReceiver == null )
        {
            IntentFilter iFilter = new IntentFilter(
                    PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET" );
            iFilter.addAction( PACKAGE_NAME + ".SetRingtoneService.ERROR" );
            iFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
                registerReceiver( ringtoneReceiver, iFilter );
        }

        if( cacheReceiver == null )
        {
            IntentFilter iFilter = new IntentFilter(
                    PACKAGE_NAME + ".AudioCache.broadcast.STATUS_CHANGE" );
            iFilter.addAction( PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADED" );
            iFilter.addAction( PACKAGE_NAME + ".AudioCache.broadcast.ALREADY_IN_CACHE" );
            iFilter.addAction( PACKAGE_NAME + ".AudioCache.broadcast.LOADED" );
            iFilter.addCategory( Intent.CATEGORY_DEFAULT );
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver( cacheReceiver, iFilter );
        }

        if( playlistManagerReceiver == null )
        {
            IntentFilter iFilter = new IntentFilter(
                    PACKAGE_NAME + ".Audio296517.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            iFilter.addAction( PACKAGE_NAME + ".Audio296517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            iFilter.addAction( PACKAGE_NAME + ".Audio296517.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            iFilter.addAction( PACKAGE_NAME + ".Audio296517.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            iFilter.addAction( PACKAGE_NAME + ".Audio296517.PlaylistManager.broadcast.ERROR" );
            iFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
                registerReceiver( playlistManagerReceiver, iFilter );
        }

        // Refreshed at the end of onStart; with the service not yet connected this only disables
        // the seek bar.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written back to its file on stop unless the manager is already
        // saving or expanding it.
        if( playlistExpandable
                && !Audio296517_PlaylistManager.isAudio296517savingOrExpanding( this ) )
        {
            savePlaylistToFile();
        }

        // The sync task is cancelled before the cache service is unbound; its loop checks
        // isCancelled on each item.
        if( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if( serviceBound )
        {
            unbindService( serviceConnection );

            serviceBound = false;
            // Resetting serviceStarted lets the next onStart bind again.
            serviceStarted = false;
        }
        if( cacheServiceBound )
        {
            unbindService( cacheConnection );
            cacheServiceBound = false;
        }

        if( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( ringtoneReceiver != null )
        {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if( cacheReceiver != null )
        {
            unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }

        if( playlistManagerReceiver != null )
        {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Revalidate references to controls
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    // Implement AndromoActivity general code for music controls:

    @Override
    protected void onToolbarSwatchReady( final int paletteColor, final int swatchColor )
    {
        if( paletteColor != -1 )
        {
            toolbarColor = paletteColor;
            final LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if( musicControls != null )
                musicControls.setBackgroundColor( toolbarColor );
        }

        applyColorTheme( swatchColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Implement AndromoActivity content view selection:

    @Override
    protected void setContentView()
    {
        // The audio_main layout is the screen's content.
        setContentView( R.layout.audio_main );
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( !(PACKAGE_NAME + ".SetRingtoneService.RINGTONE_SET").equals( action ) )
            {
                (PACKAGE_NAME + ".SetRingtoneService.ERROR").equals( action );
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one and
     * is synced to the service and the list, a missing one triggers an expansion, and an
     * ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( final Context context, final Intent intent )
        {
            final String action = intent.getAction();

            if( (PACKAGE_NAME + ".Audio296517.PlaylistManager.broadcast.PLAYLIST_LOADED").equals( action ) )
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist: the service is switched only if it had no list or was on this one.
                final boolean swapPlaylistOnService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist( playlist ));

                final Playlist.RepeatMode loadedRepeat = getRepeatMode();
                final Playlist.ShuffleMode loadedShuffle = getShuffleMode();

                // The manager hands the loaded playlist over through its static getter; the stored
                // preference modes override the ones in the file.
                final Playlist loadedPlaylist = Audio296517_PlaylistManager.getAudio296517currentPlaylist();
                if( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeat;
                    playlist.shuffleMode = loadedShuffle;

                    // syncServicePlaylist keeps the playing track's index and playback state
                    // before the adapter and indicators redraw.
                    syncServicePlaylist( playlist );

                    setupRecyclerAdapter();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // The loaded playlist is written back at once through the manager.
                    savePlaylistToFile();

                    if( swapPlaylistOnService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.skipCount = 0;
                    }

                    updateSeekBar();

                    // If the service was left paused on this list, the blinking time display
                    // resumes.
                    if( audioService != null && isPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if( blinkHelper != null )
                            blinkHelper.start();
                    }
                }
            }
            else if( (PACKAGE_NAME + ".Audio296517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals( action ) )
            {
                // No playlist was loaded; expand it from the resources.
                expandPlaylist();
            }
            else if( (PACKAGE_NAME + ".Audio296517.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals( action ) )
            {
                // Same handling as a load, without writing the file here, and the refresh progress
                // is hidden afterwards even when no playlist came back.
                final boolean swapPlaylistOnService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist( playlist ));

                final Playlist.RepeatMode loadedRepeat = getRepeatMode();
                final Playlist.ShuffleMode loadedShuffle = getShuffleMode();

                final Playlist expandedPlaylist = Audio296517_PlaylistManager.getAudio296517currentPlaylist();
                if( expandedPlaylist != null )
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = loadedRepeat;
                    playlist.shuffleMode = loadedShuffle;

                    syncServicePlaylist( playlist );

                    setupRecyclerAdapter();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if( swapPlaylistOnService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.skipCount = 0;
                    }
                }

                hideRefreshAction();
            }
            else if( !(PACKAGE_NAME + ".Audio296517.PlaylistManager.broadcast.PLAYLIST_SAVED").equals( action )
                    && (PACKAGE_NAME + ".Audio296517.PlaylistManager.broadcast.ERROR").equals( action ) )
            {
                // Only ERROR broadcasts reach this branch; the status travels as an enum name, and
                // only ERROR_EXPANDING changes the screen.
                final String statusStr = intent.getStringExtra( PACKAGE_NAME + ".PlaylistManager.extra.STATUS" );
                if( statusStr != null )
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
                    switch( status )
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // A track downloaded for playing is played once it is in the cache. Every broadcast
            // redraws the list, which shows each track's cache state.
            final String action = intent.getAction();
            // The downloaded URI is mapped back to its index in the playlist before playing.
            if( ( (PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADED").equals( action ) || (PACKAGE_NAME + ".AudioCache.broadcast.ALREADY_IN_CACHE").equals( action ) )
                    && intent.getBooleanExtra( PACKAGE_NAME + ".extra.AUTOPLAY", false ) && playlist != null )
                playTrackAt( playlist.indexOf( intent.getStringExtra( PACKAGE_NAME + ".extra.FROM_URI" ) ) );
            // Every cache broadcast ends with a full list redraw.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if( adapter != null )
                adapter.notifyDataSetChanged();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Ignore playback updates of other playlists.
            if( isPlaylistPlaying() )
            {
                // State names arrive as PlaybackState names; Preparing shows pause, resets the
                // time and stops the blink, Stopped resets the time and title, Playing restarts
                // the seek bar updates, and Paused starts the blink.
                if( (PACKAGE_NAME + ".broadcast.STATE_CHANGED").equals( action ) )
                {
                    String stateName = intent.getStringExtra( PACKAGE_NAME + ".extra.STATE" );
                    intent.getIntExtra( PACKAGE_NAME + ".extra.PLAYER_TYPE", 0 );
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

                    switch( state )
                    {
                    case Preparing:
                        if( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );

                        updatePlayPauseButtons( true );

                        if( blinkHelper != null && currentTimeView != null )
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if( seekBar != null )
                            seekBar.setProgress( 0 );

                        setCurrentTime( "0:00" );
                        break;

                    case Stopped:
                        if( seekBar == null )
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        if( seekBar != null )
                            seekBar.setProgress( 0 );

                        setCurrentTime( "0:00" );

                        updatePlayPauseButtons( false );
                        if( blinkHelper != null && currentTimeView != null )
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }

                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder.
                        if( statusText != null
                                && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons( true );

                        if( blinkHelper != null && currentTimeView != null )
                        {
                            blinkHelper.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons( false );

                        if( blinkHelper != null )
                            blinkHelper.start();
                        break;

                    default:
                        break;
                    }

                    // Every state change redraws the list, which shows the current track's state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else if( (PACKAGE_NAME + ".broadcast.POSITION_CHANGED").equals( action ) )
                {
                    // Update the progress and the time text.
                    if( seekBar != null )
                    {
                        // Position broadcasts move the bar and time text only while the seek bar
                        // is cached.
                        int progress
                                = intent.getIntExtra( PACKAGE_NAME + ".extra.SEEK_POSITION", 0 );

                        seekBar.setProgress( progress );
                        setCurrentTime( TimeFormatter.format( progress ) );
                    }
                }
                else if( (PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED").equals( action ) )
                {
                    String nowPlayingText = intent.getStringExtra( PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT" );
                    // An empty text shows the no_track placeholder; a non-empty text that arrives
                    // while the service is stopped blanks the title unless it already holds the
                    // placeholder.
                    if( nowPlayingText == null || nowPlayingText.length() == 0 )
                    {
                        nowPlayingText = getString( R.string.no_track );
                    }
                    else if( audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        nowPlayingText = "";
                    }

                    setTrackTitle( nowPlayingText );
                }
                else if( (PACKAGE_NAME + ".broadcast.TRACK_CHANGED").equals( action ) )
                {
                    // Nothing to do on a track change.
                }
                else if( (PACKAGE_NAME + ".broadcast.ERROR").equals( action ) )
                {
                    // Errors replace the title with the service's message when one is supplied.
                    String errorMessage
                            = intent.getStringExtra( PACKAGE_NAME + ".extra.ERROR_MESSAGE" );
                    if( errorMessage != null )
                        setTrackTitle( errorMessage );
                }
            }
        }
    }

    /**
     * Background reconciliation of cache entries with the playlist. It clears leftover done flags,
     * starts queued downloads when queueing is enabled, and sets the PLAYING, STREAMING, PAUSED or
     * STOPPED state so that only the service's current track of this list is marked active.
     * Returns whether anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by the cache connection before execute; every read goes through it, including
         * the service fields the activity can change on the main thread.
         */
        Audio296517 activity;

        @Override
        protected final Object doInBackground( Object ... args )
        {
            boolean sync;

            if( activity.playlist != null && activity.audioCacheService != null )
            {
                // If cleanup is enabled, pending removal items are kept only
                // while their file exists.
                final boolean ensureDownload = CacheSettings.isFileCheckEnabled();

                // If queueing is enabled, download queued items.
                final boolean autoDownload = CacheSettings.isQueueDownloadEnabled();

                if( activity.audioService != null )
                {
                    // Recognize playing/streaming status for the current track,
                    // if it belongs to our view list.
                    //
                    final boolean hasList = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist() );

                    // When the service plays another list a placeholder item stands in, and the
                    // hasList checks below keep every track of this list from being treated as
                    // current.
                    final AudioItem item = hasList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int size = activity.playlist.getCount();
                    sync = false;
                    // The loop stops early once cancelled, which onStop requests.
                    for( int i = 0; i < size && !isCancelled(); i++ )
                    {
                        final AudioItem listItem = activity.playlist.getItem( i );

                        if( listItem != null )
                        {
                            final String uri = listItem.uri;
                            final boolean isCurrent = listItem.isSameAs( item );

                            if( activity.audioCacheService.hasItem( uri ) )
                            {
                                final CacheItem cacheItem
                                        = activity.audioCacheService.getItem( uri );
                                // A done flag is cleared unless file checks are enabled and the
                                // file exists: with file checks off every flag is cleared, with
                                // them on only entries whose file is gone.
                                if( cacheItem.done
                                        && !(ensureDownload && activity.isDownloaded( uri )) )
                                {
                                    // Clear the pending removal flag.
                                    activity.audioCacheService.setDone( uri, false );
                                    sync = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // Queued items are downloaded without autoplay, and only when
                                // cacheable and not live streams.
                                if( autoDownload && state == CacheItem.CacheState.QUEUED )
                                {
                                    if( listItem.isCacheable() && !listItem.mediaType.isLiveStream() )
                                        activity.audioCacheService.download( listItem.uri, false, false );
                                }
                                else if( (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!hasList || !isCurrent) )
                                {
                                    // Only the current item can be playing or streaming.
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                    sync = true;
                                }
                            }

                            // The current track's entry is set to STREAMING or PLAYING while
                            // playing, or PAUSED while paused, each marking the result as changed.
                            if( hasList && isCurrent )
                            {
                                if( activity.audioService.isPlaying() )
                                {
                                    if( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                        sync = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                        sync = true;
                                    }
                                }
                                else if( activity.audioService.isPaused() )
                                {
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                    sync = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the done-flag pass runs; play states are left
                    // as they are.
                    final int size = activity.playlist.getCount();
                    sync = false;
                    for( int i = 0; i < size && !isCancelled(); i++ )
                    {
                        final AudioItem listItem = activity.playlist.getItem( i );

                        if( listItem != null )
                        {
                            final String uri = listItem.uri;

                            if( activity.audioCacheService.hasItem( uri )
                                    && activity.audioCacheService.getItem( uri ).done
                                    && !(ensureDownload && activity.isDownloaded( uri )) )
                            {
                                // Clear the pending removal flag.
                                activity.audioCacheService.setDone( uri, false );
                                sync = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if( activity.playlist != null )
                {
                    final AudioCacheService service = activity.audioCacheService;
                }
                sync = false;
            }
            return new Boolean( sync );
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object synced )
        {
            final Boolean result = (Boolean) synced;

            // The list redraws only for a finished, non-cancelled run that changed an entry.
            if( !isCancelled() && result && activity.recyclerView != null )
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
