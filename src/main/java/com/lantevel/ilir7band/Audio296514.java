/*
 * Runs a music-list screen. Tracks are shown in a RecyclerView through PlaylistAdapter. Play,
 * pause, stop, next and previous go to AudioService as service intents, and the service's state is
 * mirrored in the seek bar, the play/pause pair and the title line. The playlist field is the
 * shared hub: a playlist-manager broadcast replaces it, applyPlaylist or setPlaylist hands it to
 * the service, and the manager saves it when the screen stops. Shuffle and repeat choices persist
 * in one shared-preferences file and are re-read whenever a list is built or the menu is prepared.
 * Context-menu groups route a track to info, sharing, cache downloads or the system sound setters.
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
 * Screen that lists one playlist and controls playback through AudioService. It binds to the
 * service and registers four receivers in onStart, and releases all of them in onStop. The
 * playlist comes either straight from resource arrays or, when it can be expanded, from
 * Audio296514_PlaylistManager, which answers by broadcast. Dialog id 2 is the track info dialog
 * and id 3 the progress dialog shown while info is fetched.
 */
public class Audio296514 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnTrackClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * Holds -1 until onCreate looks the id up with AppInfo.getId; a value already set is kept. The
     * share actions pass it to AppInfo.getName when no track text can be built.
     */
    private int appId = -1;

    /**
     * True when the tracks must be built by Audio296514_PlaylistManager rather than read straight
     * from resources. It decides whether onStop asks for a save and whether onRestart reloads, and
     * it survives recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshTrackList or playback-service connection starts track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;

    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved scroll position ("listIndex") in refreshTrackList and to read
     * the first fully visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    //////////////// GENERIC CONFIG VARS ///////////////

    private static AndromoActivity.ParentReachabilityChecker themeHelper = new AndromoActivity.ParentReachabilityChecker();
    private static boolean firstLaunch = true;
    private boolean retainingInstance;
    /**
     * Created with the activity on the main thread, so the runnables posted from
     * showTrackInfoDialog and onPrepareDialog touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    /////////////////////////////// TOOLBAR ITEMS //////////////////////////////////////

    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu replays it. It is saved as "StartProgressWhenActionReady" so a rotation
     * during expansion keeps the spinner.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set whenever
     * the playlist is found to be expandable and is restored from "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. onCreate
     * puts it back on the title line, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers
     * compare it with the no_track string.
     */
    private String statusText;
    /**
     * When true the share item is forced onto the toolbar with its icon; when false it is removed
     * from the menu.
     */
    private boolean showShareAction = true;

    /////////////////////// TRACK INFO DIALOG VARIABLES ///////////////////////

    private View trackInfoView;
    /**
     * Track whose info is being fetched. It is set before dialog 3 opens and cleared by
     * showTrackInfoDialog, the error path or the progress-dialog cancel; fetch listeners compare
     * against it so a cancelled or superseded result opens nothing. It is saved as a parcelable
     * under "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Currently running info fetch (MetadataFetchTask, AssetInfoTask or RemoteInfoTask).
     * Cancelling dialog 3 and onDestroy call cancel(true) on it; null means no fetch is running.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri in isDifferentFromLastHtml; when they are equal no
     * MetadataFetchTask starts and an empty info dialog is shown at once. It is volatile and saved
     * under "LastBad7Html".
     */
    volatile String lastBad7Html;
    /**
     * True from showTrackInfoDialog until the info dialog's OK button or cancel;
     * onSaveInstanceState reads the dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 each time a new info
     * dialog is built.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold exactly what dialog 2 shows; for artist, album, year, shoutcast
     * and description, a null or empty value hides that section's heading, separator line and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    ///////////////////////// RINGTONE/NOTIFICATION/ALARM VARIABLES ////////////////////

    private int pendingRingtoneType = -1;
    /**
     * Track index paired with pendingRingtoneType; -1 means nothing is pending. onActivityResult
     * only continues when both values differ from -1.
     */
    private int pendingTrackIndex = -1;

    //////////////////////////// PLAYLIST/TRACKS VARIABLES ///////////////////////

    private Playlist playlist;
    
    ////////////////////// STREAMING/DOWNLOADING VARIABLES ////////////////////////

    private PlayerType playerType = PlayerType.STREAM;
    private Playlist.PlaylistLoader cacheTask;
    
    //////////////////////////////// NOTIFICATION VARIABLES //////////////////////////

    private Toast toast = null;

    //////////////////////////////// THEME VARIABLES //////////////////////////////

    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Toolbar background taken from the swatch callback and also painted onto the music controls
     * bar.
     */
    private int toolbarColor;

    //////////////////////////// ACTION/CONTEXT MENU VARIABLES ////////////////////////

    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /////////////////////////////// SERVICE VARIABLES /////////////////////////////

    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Filled in onServiceConnected from the binder's serviceReference and cleared in onDestroy.
     * Until the connection arrives it is null, and most callers check for that before sending
     * intents.
     */
    private AudioService audioService;

    /**
     * Cache service binding, set from cacheServiceConnection; several context actions fall back to
     * service intents when cacheService is still null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    ////////////////////////////////// TIMING VARIABLES //////////////////////////////////////

    private SeekBar seekBar;
    /**
     * Views cached on first lookup. onStop nulls trackTitleText and seekBar so they are found
     * again; playTrackAt also nulls trackTitleText so updateSeekBar refreshes the title from the
     * service.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /////////////////////////////// BLINKING INDICATOR VARIABLES ///////////////////////////

    private boolean blinkVisible = false;

    /**
     * Runnable driven by Blinker while playback is paused; the Stopped, Preparing and Playing
     * handlers stop it and force the time visible again.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // With no time view cached nothing is flipped, so blinking starts in step once the
            // view exists.
            if (currentTimeText != null)
            {
                // The flag is applied and then inverted, so successive runs alternate visible,
                // invisible, visible.
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                // Example: starting from false, the first run hides the time and sets true, and
                // the second shows it and sets false.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /////////////////////////////////// CACHE VARIABLES ////////////////////////////////

    private CacheSyncTask cacheSyncTask;

    ////////////////////////////// ORIENTATION CHANGE VARIABLES /////////////////////////

    private int displayRotation = -1;

    /////////////////////////////////////// GENERIC METHODS /////////////////////////////

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // themeHelper is static, so one checker is shared by every instance of this screen.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs every time the menu is shown, so the checked shuffle and repeat entries always follow
     * the values stored in preferences, even before a playlist or service exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            submenu = item.getSubMenu();

            if (submenu != null)
            {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int id;

                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }

                item = submenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            submenu = item.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;

                // The three repeat modes map to their own entries; any other value checks "off".
                switch (mode)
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

                item = submenu.findItem(id);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        // The share entry is looked up once and forced onto the toolbar with its icon; when
        // sharing is turned off the entry is removed from the menu entirely.
        if (showShareAction)
        {
            item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded. Its reference is stored
        // so start and stopRefreshAnimation can expand or collapse it, and a start requested
        // before the menu existed is replayed here.
        if (needRefreshAction)
        {
            item = menu.findItem(R.id.refresh);

            refreshMenuItem = item;

            if (progressStartPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Clearing the reference makes later startRefreshAnimation calls only set
            // progressStartPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True means this method handled the item; false hands it on to the superclass.
        boolean consumed = true;

        switch (item.getItemId())
        {
            // This entry only shows a message and never scrolls to a track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                // Without a bound service the stop request is dropped silently.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }

                break;

            case R.id.refresh:
                // The list position and current track are written first, then the manager is asked
                // to rebuild the playlist, which answers with PLAYLIST_EXPANDED or ERROR.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle entries apply and store the mode but leave consumed false, so the
            // superclass also receives the item.
            case R.id.shuffle_mode_off:
                consumed = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                consumed = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes only take effect with a playlist; without one the mode is not stored
            // and the item goes on to the superclass.
            case R.id.repeat_mode_off:
                consumed = false;

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }

                break;

            case R.id.repeat_mode_single:
                consumed = false;

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }

                break;

            case R.id.repeat_mode_all:
                consumed = false;

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }

                break;

            // Example: with a prepared service whose now-playing text is "Song" and a shareable
            // current item with uri u, the text becomes listening_to("Song") followed by a space
            // and u. A now-playing text equal to no_track is left out, leaving only the uri.
            case R.id.share:
            {
                String text = "";
                AudioItem item2;

                if (audioService != null && audioService.isPrepared())
                {
                    String currentTitle = audioService.getNowPlayingText();

                    if ((currentTitle != null) && (currentTitle.length() > 0) &&
                        (!currentTitle.equals(getString(R.string.no_track))))
                    {
                        text = getString(R.string.listening_to, currentTitle);
                    }

                    item2 = audioService.getCurrentItem();

                    if ((item2 != null) && (item2.isShareable()))
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }

                        text = text + item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = formatNowPlayingText(playlist.getCurrentItem());
                }

                // Nothing found in either place, so the app's name is shared instead.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                                     AppInfo.getName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            default:
                consumed = false;
                break;
        }

        if (consumed)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ViewStub stub;

        setToolbarTitle(R.string.Audio296514_activity_title);

        // The music controls are inflated from a stub. -1 is View.NO_ID, so the inflated root
        // keeps whatever id the layout gives it; a null result hides the stub.
        stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();

            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Both play and pause are found once, cached and wired to onClick;
        // updatePlayPauseVisibility later shows exactly one of them.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next and the two mode indicators also route to onClick, where the view id
        // selects the action.
        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The list is required: later code calls recyclerView.getAdapter() without a null check.
        // Fixed size lets RecyclerView skip relayout when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
        {
            appId = AppInfo.getId(this);
        }

        // Becomes true when the saved state held a track whose info fetch was still pending, which
        // forces a reload of the playlist file below.
        boolean gettingTrackInfo = false;

        // Restores the dialog, title and refresh state written in onSaveInstanceState; the keys
        // must match those written there.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                                                                    0);

            statusText = savedInstanceState.getString("StatusText");

            // A saved title is shown again at once, before the service connects.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // pendingRefresh never survives recreation; it only lives within one instance.
        pendingRefresh = false;

        // The manager is idle, so this screen decides how the list is built; while the manager is
        // busy its result arrives later by broadcast.
        if (!Audio296514_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlist.isExpandable inspects the track types and files arrays to decide whether
            // the manager must build the list.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296514_track_types,
                                                       R.array.Audio296514_track_files);

            if (playlistExpandable)
            {
                // An expandable list is not built here: the refresh action is turned on and the
                // manager loads the saved JSON, normally accepting a file up to 86400000 ms (24
                // hours) old. It answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // triggers expandPlaylist.
                needRefreshAction = true;

                // Reload regardless of age while track info is being shown or fetched.
                loadPlaylistIfFresh((showingTrackInfo || gettingTrackInfo) ?
                                    0L : 86400000L);
            }
            else
            {
                // A fixed list is built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes, and shown right away. The path and className
                // tie the list to this screen so isSamePlaylist can recognise it in the service.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio296514/playlist_778781_674900_296514";
                expander = expander.addTracks(this,
                                  R.array.Audio296514_track_files,
                                  R.array.Audio296514_track_titles,
                                  R.array.Audio296514_track_descriptions,
                                  R.array.Audio296514_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else
        {
            // The manager is already loading or expanding. Only a fresh launch recomputes the
            // flags; a recreated screen keeps the saved ones.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio296514_track_types,
                                                                               R.array.Audio296514_track_files);
            }

            // If the refresh item does not exist yet, startRefreshAnimation only marks the
            // animation pending for onCreateOptionsMenu.
            if (Audio296514_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerAdLayout;
        bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, bannerAdLayout);

        // The display rotation is recorded on every creation, rotation included.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colour from the toolbar theme instead of a given
        // value.
        applyThemeColors(-1);
    }

    /**
     * Picks the active tint, either the toolbar theme's primary colour (windowColor -1) or the
     * given colour, and derives the inactive tint from the theme's secondary colour. Transport
     * buttons and time texts get the active tint, the two mode indicators the inactive one.
     * Because -1 is the sentinel, an opaque white argument (0xFFFFFFFF) also means "use the
     * theme".
     */
    private void applyThemeColors(int windowColor)
    {
        if (windowColor == -1)
        {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (id != 0)
            {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
            }
        }
        else
        {
            this.activeColor = windowColor;
        }

        // inactiveColor equals activeColor unless a toolbar theme supplies a secondary colour.
        this.inactiveColor = this.activeColor;

        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (id != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon retint
        // them once the stored modes are known.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 leaves the controls bar and toolbarColor untouched; the foreground is
     * always passed on, and -1 there again falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is written back to its JSON file unless the manager is already saving
        // or expanding, so two writes do not overlap.
        if (playlistExpandable && !Audio296514_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        // The sync task reads this activity's fields, so it is cancelled before the services are
        // unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting is cleared together with serviceBound so the next onStart binds again;
        // audioService itself is kept until onDestroy.
        if (serviceBound)
        {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one; this pairing
        // keeps registrations balanced across start and stop.
        if (serviceReceiver != null)
        {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart; the spinner is
        // stopped because the refresh item may be rebuilt.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the visible list position and the current track each time the screen loses focus.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the framework asks for a non-configuration instance, that is during a
        // configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Only an unfinished fetch is saved; after recreation onCreate treats its presence as
        // "info still being fetched".
        if (pendingTrackInfoItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        state.putString("LastBad7Html", lastBad7Html);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is up; otherwise no
        // "TrackInfoScrollY" is written and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressStartPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Intent intent;

        // The player type is re-read on every start, so a preference change made elsewhere is seen
        // on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is pending or done. BIND_AUTO_CREATE creates the service
        // if it is not running; the connection callback fills audioService.
        if ((!serviceBound) && (!serviceStarting))
        {
            serviceStarting = true;

            intent = new Intent(this, AudioService.class);
            intent.setAction("com.lantevel.ilir7band.audio.action.START");
            intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on each start; its connection callback switches the cache
        // file and starts a CacheSyncTask.
        if (!cacheServiceBound)
        {
            bindService(new Intent("com.lantevel.ilir7band.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error. The
        // filter's DEFAULT category must match what the senders use.
        if (serviceReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.lantevel.ilir7band.broadcast.STATE_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null)
            {
                registerReceiver(serviceReceiver, filter);
            }
        }

        // Ringtone results: one action for success, one for an error.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantevel.ilir7band.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Cache broadcasts, among them the DOWNLOADED and ALREADY_IN_CACHE actions that can
        // trigger autoplay.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Playlist-manager answers to load, save and expand requests, plus errors.
        if (playlistReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the seek bar with what is known now; on a first start audioService is still null,
        // so the bar is only disabled until the service connects.
        updateSeekBar();
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A track-less playlist with
     * this screen's path and modes is published as the manager's current playlist, and the arrays
     * travel as resource ids in the intent. SAVE_AFTER_EXPANDING makes the manager write the JSON
     * itself. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent;
        intent = new Intent("com.lantevel.ilir7band.Audio296514.PlaylistManager.action.EXPAND",
                            null, getApplicationContext(),
                            Audio296514_PlaylistManager.class);

        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio296514/playlist_778781_674900_296514";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // The shell must be published before startService, because the intent carries no playlist.
        Audio296514_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio296514_track_files);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio296514_track_titles);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio296514_track_descriptions);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio296514_track_types);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME",
                        "Audio296514_playlist.json");
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private static String getEventName()
    {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0)
        {
            // Play the track.

            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one track. The group id encodes the action and the item id
     * carries the track index, which onContextItemSelected reads back. An invalid index leaves the
     * menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        AudioItem item;

        if ((playlist == null) || (!playlist.isValidIndex(index)))
        {
            return;
        }

        item = playlist.getItem(index);

        // Only a real item gets its title as header and the track-info entry (group 6); otherwise
        // a generic header is used.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, so a device without a phone never offers it.
        if (showRingtoneMenu && hasTelephony())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationMenu)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmMenu)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareMenu)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

        // Remote files can be downloaded into the cache and deleted from it.
        if ((item != null) && item.isCacheable())
        {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Builds the "listening to" text for one track. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)", plus " " and the uri when shareable. With no title only
     * the uri is used, without the shareable check. The result always passes through the
     * listening_to format, even when the inner text is empty.
     */
    private String formatNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String text2 = item.title;

            if ((text2 != null) && (text2.length() > 0))
            {
                text = text2;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parentheses are added only if at least one of artist, album or year is
                // non-empty, and the values inside are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                if (item.isShareable())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else
            {
                // A track with no title is named by its uri alone.
                text2 = item.uri;

                if ((text2 != null) && (text2.length() > 0))
                {
                    text = text2;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void setTrackTitleText(String status)
    {
        // The text is stored even when no title view exists, so onCreate and later lookups can
        // show it.
        this.statusText = status;

        if (trackTitleText == null)
        {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null)
        {
            trackTitleText.setText(status);
        }
    }

    private void updatePlayPauseVisibility(boolean playing)
    {
        // Pause shows only when playback is reported and the service is also on this screen's
        // playlist; in every other case play shows. Exactly one of the two is visible afterwards.
        boolean enabled = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (enabled)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (enabled)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio296514_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable list is refreshed on return. An EXPANDED status expands again and
        // SAVED reloads the file with the 24-hour limit; other statuses change nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status;
            status = Audio296514_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfFresh(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        // Play hands this list to the service, resets its skip count, and sends the list's current
        // index (0 without a list) with player type 0. A list with no current track sends its
        // index as it is, which may be -1.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.skipCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           this, audioService.getClass());
                int trackIndex = (playlist != null) ?
                                 (playlist.getCurrentIndex()) : 0;

                intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // While the service runs this list, previous is a service command. Otherwise only the
            // local cursor moves and the rows redraw, and no audio starts.
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Same split as previous: a service command when this list is playing, otherwise a
            // local cursor move with MANUAL as the reason.
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes and shows the new state as a toast.
            Playlist.ShuffleMode mode = loadShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = loadRepeatMode();

            switch (mode)
            {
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

                default:
                    break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        // The item id is the track index set in onCreateTrackContextMenu; -1 marks an item this
        // screen did not add.
        int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
        switch (item.getGroupId())
        {
            case 1:
                if (showRingtoneMenu)
                {
                    // With system settings already writable the chain goes straight to the
                    // storage-permission step; otherwise the user is first sent to the
                    // write-settings screen. The group id travels on as the request code.
                    if (canWriteSystemSettings())
                    {
                        requestStoragePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }

                break;

            case 2:
                if (showNotificationMenu)
                {
                    if (canWriteSystemSettings())
                    {
                        requestStoragePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }

                break;

            case 3:
                if (showAlarmMenu)
                {
                    if (canWriteSystemSettings())
                    {
                        requestStoragePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }

                break;

            // Shares one track's formatted text; without a list or item a toast explains the
            // problem and no share intent is started.
            case 4:
                if (showShareMenu)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String nowPlayingText;
                            nowPlayingText = formatNowPlayingText(audioItem);

                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to,
                                                 AppInfo.getName(this, appId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;

            case 6:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        audioItem.mediaType.isLiveStream();
                        // The item is parked and progress dialog 3 is shown; onPrepareDialog for
                        // id 3 starts the actual fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            // Download and play, only for cacheable tracks that are not live streams. The bound
            // service is called directly; otherwise an intent with AUTOPLAY true is sent, and
            // AudioCacheServiceReceiver plays the track when the broadcast carries AUTOPLAY.
            case 11:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);

                    if ((audioItem != null) && audioItem.isCacheable() &&
                        (!audioItem.mediaType.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent;
                            intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;

            // The same download without autoplay.
            case 12:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);

                    if ((audioItem != null) && audioItem.isCacheable() &&
                        (!audioItem.mediaType.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent intent;
                            intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case 13:
                if ((playlist != null) && (cacheService != null))
                {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            // Groups 14 and 15 both start the track at the chosen index.
            case 14:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause is only sent when the service is on this list and the chosen index is its
            // current track; preserve-state is turned off first.
            case 16:
                if (audioService != null)
                {
                    if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        (playlist.isCurrent(index))))
                    {
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        startService(new Intent(audioService.getPauseAction(),
                                                null, this, audioService.getClass()));
                    }
                }

                break;

            // Stop follows the same rule as pause: only for the current track of this list in the
            // service.
            case 17:
                if (audioService != null)
                {
                    if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        (playlist.isCurrent(index))))
                    {
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        startService(new Intent(audioService.getStopAction(),
                                                null, this, audioService.getClass()));
                    }
                }

                break;

            // Restart: for the current track the service seeks to 0 and the cached progress is
            // reset. Any other track only has its cached progress reset, when the cache service is
            // bound. The rows redraw only if something changed.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean refresh;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        (playlist.isCurrent(index)))
                    {
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }

                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        refresh = true;
                    }
                    else
                    {
                        refresh = false;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound yet.
            case 19:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent;
                            intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            // Groups this screen does not own go to the superclass, and only those return its
            // result.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets a track as ringtone (type 1), notification (2) or alarm (4) through SetRingtoneService.
     * External storage must be mounted, live streams are refused, and type 1 is refused without
     * telephony. The item, the list's folder and the type travel in the intent.
     */
    private void setAsRingtoneOrSound(int pos, int type)
    {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem audioItem;

                // An out-of-range index is treated like a missing item and ends in the error
                // toast.
                if (playlist.isValidIndex(pos))
                {
                    audioItem = playlist.getItem(pos);
                }
                else
                {
                    audioItem = null;
                }

                if (audioItem != null)
                {
                    if (audioItem.mediaType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) && (type == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    // Types: 1 ringtone, 2 notification sound, 4 alarm sound.
    private String getRingtoneTypeLabel(int type)
    {
        // Any other value throws IllegalArgumentException, so callers must pass the mapped type
        // (request code 3 becomes 4), never the raw request code.
        switch (type)
        {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Applies the mode to this list, reshuffling it on SHUFFLE, and then to the service's list.
     * The service list is reshuffled only when there is no local list or hasSameShuffle says the
     * two differ. The icon is updated and the mode name stored under PLAYLIST_MODE with a
     * synchronous commit. A non-empty message is toasted.
     */
    @SuppressWarnings("deprecation")
    private void setShuffleMode(Playlist.ShuffleMode mode, String s)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist;
        // The service may hold a different list object, so it gets the mode separately from the
        // local one.
        currentPlaylist = (audioService != null) ?
                          (audioService.getPlaylist()) : null;

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) ||
                    (!currentPlaylist.hasSameShuffle(playlist)))
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences sp;
        SharedPreferences.Editor ed;
        sp = getSharedPreferences("com.lantevel.ilir7band.AudioActivity",
                                  Context.MODE_PRIVATE);

        if (sp != null)
        {
            ed = sp.edit();

            if (ed != null)
            {
                // Stored by enum name; loadShuffleMode parses it back with valueOf.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((s != null) && (s.length() > 0))
        {
            showToast(s);
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and use the inactive tint; SHUFFLE only
     * switches to the active tint.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().
                              getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().
                              getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the local list, the icon and the REPEAT_MODE preference, so
     * a later loadRepeatMode returns this mode.
     */
    @SuppressWarnings("deprecation")
    private void setRepeatMode(Playlist.RepeatMode mode, String s)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sp;
        SharedPreferences.Editor ed;
        sp = getSharedPreferences("com.lantevel.ilir7band.AudioActivity",
                                  Context.MODE_PRIVATE);

        if (sp != null)
        {
            ed = sp.edit();

            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((s != null) && (s.length() > 0))
        {
            showToast(s);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable
     * with the active tint, and OFF the same drawable with the inactive tint.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this,
                                                                          R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().
                                getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, so the handler must check the "which" argument; back
     * or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                  .setMessage(message)
                  .setPositiveButton(android.R.string.ok, listener)
                  .setNegativeButton(android.R.string.cancel, listener)
                  .setOnCancelListener(cancelListener)
                  .create()
                  .show();
    }

    /**
     * One Toast is created lazily and reused, its text replaced before each show; null or empty
     * messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A null uri counts as not different, so no fetch starts for it.
     */
    private boolean isDifferentFromLastHtml(String uri)
    {
        return (uri != null) &&
               (!uri.equals(lastBad7Html));
    }

    /**
     * True whenever the service holds this screen's list, whatever its playback state; it does not
     * test that audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) &&
               (playlist != null) &&
               (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        // Dialog 2 is filled from the trackInfo fields each time it is shown; a dialog shown while
        // showingTrackInfo is false keeps its old contents.
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView title;
                    TextView tv;

                    // An empty title is replaced by the track_has_no_title string rather than
                    // hidden.
                    title = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (title != null)
                    {
                        if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0))
                        {
                            title.setText(trackInfoTitle);
                        }
                        else
                        {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section shows heading, separator and text together only for a
                    // non-empty value; otherwise all three are hidden.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View sep = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (sep != null)
                        {
                            sep.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (sep != null)
                        {
                            sep.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    sep = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (sep != null)
                        {
                            sep.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (sep != null)
                        {
                            sep.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    sep = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (sep != null)
                        {
                            sep.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (sep != null)
                        {
                            sep.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sep = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (sep != null)
                        {
                            sep.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (sep != null)
                        {
                            sep.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    sep = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (sep != null)
                        {
                            sep.setVisibility(View.VISIBLE);
                        }

                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the dialog has laid out its text; it is only restored when a
                            // description exists.
                            final ScrollView sv;
                            sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (sv != null)
                            {
                                sv.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (sep != null)
                        {
                            sep.setVisibility(View.GONE);
                        }

                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the info fetch for the parked item. A live stream uses
            // MetadataFetchTask on its uri; an asset uses AssetInfoTask on an opened descriptor,
            // and anything else RemoteInfoTask on the uri. Each result ends in
            // showTrackInfoDialog, which closes this progress dialog.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
                if (item.mediaType.isLiveStream())
                {
                    String md5Html = item.uri;

                    // A live stream whose uri equals lastBad7Html skips the fetch and shows an
                    // empty info dialog straight away.
                    if (isDifferentFromLastHtml(md5Html))
                    {
                        pendingTrackInfoItem = item;

                        MetadataFetchTask.ResolveListener listener;
                        listener = new MetadataFetchTask.ResolveListener()
                        {
                            @Override
                            public void onResolved(TrackInfo2 info2)
                            {
                                // The result is shown only if the item is still the pending one,
                                // so a fetch cancelled from the progress dialog opens nothing.
                                if (item.isSameAs(pendingTrackInfoItem))
                                {
                                    infoTask = null;
                                    pendingTrackInfoItem = null;
                                    showTrackInfoDialog(item, info2);
                                }
                            }
                        };

                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        infoTask = fetchTask;
                        fetchTask.execute(md5Html);
                    }
                    else
                    {
                        showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;

                    // Audio296514_TrackInfoListener receives this activity and the item, so the
                    // remote and asset tasks can report back to it.
                    Audio296514_TrackInfoListener listener = new Audio296514_TrackInfoListener(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask infoTask2 = new AssetInfoTask(listener);
                        this.infoTask = infoTask2;

                        try
                        {
                            String assetFile = item.uri;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the uri as it is.
                            String assetFolder = (playlist != null) ? playlist.folder : null;

                            if ((assetFolder != null) && !"".equals(assetFolder))
                            {
                                assetFile = assetFolder + "/" + assetFile;
                            }

                            AssetFileDescriptor afd;
                            afd = getAssets().openFd(assetFile);
                            infoTask2.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the fetch state and still opens an empty info
                            // dialog, posted so it runs after this preparation returns.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        TrackInfo2 empty = TrackInfo2.empty();
                                        showTrackInfoDialog(item, empty);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // With nothing pending, an empty item with empty info is shown so the progress
                // dialog does not stay open.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            TrackInfo2 empty = TrackInfo2.empty();
                            showTrackInfoDialog(AudioItem.empty(), empty);
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON under the given age limit, sent as
     * MAX_AGE_MILLISECS. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
     * by PlaylistManagerReceiver.
     */
    private void loadPlaylistIfFresh(long ageInMillis)
    {
        Intent intent;
        intent = new Intent("com.lantevel.ilir7band.Audio296514.PlaylistManager.action.LOAD", null, this,
                            Audio296514_PlaylistManager.class);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296514_playlist.json");
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(intent);
    }

    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info)
    {
        // Fetch state is cleared before the post, so a late listener or cancel finds nothing
        // pending.
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dialog 3 is removed rather than dismissed, so the next showDialog(3)
                    // recreates it and runs onPrepareDialog again.
                    removeDialog(3);

                    // The check against TrackInfo2.empty() is by reference. Real info adds the
                    // song title and a multi-line status block; otherwise only the item's title
                    // shows and the status section is hidden.
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            // Example: item title "Radio" and song "Tune" give "Radio", a blank
                            // line, then "Tune".
                            trackInfoTitle =
                                     (item.title + lineSeparator + lineSeparator +
                                      info.getSongTitle());
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Online or offline, current and unique listeners, peak, maximum and
                        // bitrate, one per line joined with the platform line separator.
                        trackInfoShoutcast =
                                 ((info.online != 0) ?
                                  (getString(R.string.metadata_status_online)) :
                                  (getString(R.string.metadata_status_offline))) +
                                  lineSeparator +
                                  getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.uniqueListeners) +
                                  lineSeparator +
                                  getString(R.string.metadata_peak_listeners,
                                            info.peakListeners) +
                                  lineSeparator +
                                  getString(R.string.metadata_max_listeners,
                                            info.maxListeners) +
                                  lineSeparator +
                                  getString(R.string.metadata_bitrate,
                                            info.bitrate);

                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so dialog 2 hides those
                    // sections; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri, and a file at the service's path for
     * that uri.
     */
    private boolean isFileCached(String uri)
    {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
               new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Background pass that brings the cache service's records in line with the playlist and
     * playback. doInBackground reads the activity's fields directly and returns whether any record
     * changed; onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; cacheServiceConnection does this right after creating the
         * task.
         */
        Audio296514 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean modified = false;

            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                final boolean deleteFilesEnabled, downloadEnabled;
                // Both settings are read once per pass.
                deleteFilesEnabled = CacheSettings.isFileCheckEnabled();
                downloadEnabled = CacheSettings.isQueueDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Playback state only counts when the service is on this list; otherwise
                    // AudioItem.empty() is used as the comparison item for every track.
                    boolean playlistIsPlaying =
                         (activity.playlist).isSamePlaylist(
                                             activity.audioService.getPlaylist());

                    AudioItem currentItem = (playlistIsPlaying) ?
                                            (activity.audioService.getCurrentItem()) :
                                            (AudioItem.empty());
                    int trackCount = activity.playlist.getCount();
                    AudioItem audioItem;
                    boolean currentTrack;
                    String uri;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;

                    // The loop checks for cancellation before each track, so onStop can stop a
                    // long pass between items.
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            currentTrack = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri))
                            {
                                cacheItem = activity.cacheService.getItem(uri);

                                // A done record is kept only when file checking is on and the file
                                // exists. Example: checking off marks every done record not done;
                                // checking on with the file deleted does the same; checking on
                                // with the file present keeps it.
                                if (cacheItem.done &&
                                    !(deleteFilesEnabled && activity.isFileCached(uri)))
                                {
                                    activity.cacheService.setDone(uri, false);
                                    modified = true;
                                }

                                cacheState = cacheItem.state;

                                // CHECK IF FILE NEEDS DOWNLOADING OR QUEUEING.

                                if (downloadEnabled && (cacheState ==
                                                        CacheItem.CacheState.QUEUED))
                                {
                                    // Queued records are downloaded only when queue downloading is
                                    // enabled, and only for cacheable tracks that are not live
                                    // streams.
                                    if (audioItem.isCacheable() &&
                                        (!audioItem.mediaType.isLiveStream()))
                                    {
                                        activity.cacheService.download(
                                                              audioItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                         (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark left on a track that is not
                                    // currently playing from this list is reset to STOPPED.
                                    if (!playlistIsPlaying || !currentTrack)
                                    {
                                        activity.cacheService.setStatus(uri,
                                                                 CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // CHECK IF THIS IS THE CURRENT ITEM.

                            if (playlistIsPlaying && currentTrack)
                            {
                                // The current track gets STREAMING or PLAYING while the service
                                // plays, and PAUSED while it is paused; in any other state its
                                // status is left as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri,
                                                                 CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri,
                                                                 CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri,
                                                                 CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the done flags are checked; no playing or
                    // queued states are touched.
                    int trackCount = activity.playlist.getCount();
                    AudioItem audioItem;
                    String uri;

                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            uri = audioItem.uri;

                            if (activity.cacheService.hasItem(uri) &&
                                activity.cacheService.getItem(uri).done &&
                                !(deleteFilesEnabled && activity.isFileCached(uri)))
                            {
                                activity.cacheService.setDone(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // The boxed result goes to onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean updated = (Boolean) result;

            // The list is redrawn only when the pass was not cancelled and changed at least one
            // record.
            if (!isCancelled() && updated && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Creates the adapter the first time, with this activity as click and context-menu listener,
     * and afterwards only swaps its playlist. It then scrolls to the saved "listIndex" (0 if none)
     * and runs a pending auto-start.
     */
    private void refreshTrackList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                                        this, this, playlist, R.layout.audio_list_row_audio296514));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                int index = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                     layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on
            // another list; it is cleared either way once a list and service exist.
            if (pendingRefresh && (playlist != null) && (audioService != null))
            {
                boolean playlistIsPlaying =
                     (playlist).isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!playlistIsPlaying)))
                {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reflects playback broadcasts on this screen; every broadcast is ignored unless the service
     * holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String text = "";

            if (isCurrentPlaylistPlaying())
            {
                if ("com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.lantevel.ilir7band.extra.STATE");
                    intent.getIntExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state;
                    // valueOf throws for a missing or unknown state name, so the service must send
                    // an exact PlaybackState name.
                    state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state)
                        {
                            // Stopped resets the bar and time to zero, shows play, ends blinking
                            // with the time visible, and blanks the title unless it already shows
                            // no_track.
                            case Stopped:
                                if (seekBar == null)
                                {
                                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                                }

                                if (seekBar != null)
                                {
                                    seekBar.setProgress(0);
                                }

                                setCurrentTimeText("0:00");

                                updatePlayPauseVisibility(false);

                                if (blinker != null)
                                {
                                    if (currentTimeText != null)
                                    {
                                        blinker.stop();
                                        currentTimeText.setVisibility(View.VISIBLE);
                                    }
                                }

                                if ((statusText != null) && (!statusText.equals(getString(
                                                                       R.string.no_track))))
                                {
                                    setTrackTitleText("");
                                }

                                break;

                            // Preparing shows the new track's text and the pause button, and
                            // resets bar and time before the first position arrives.
                            case Preparing:
                                if (audioService != null)
                                {
                                    setTrackTitleText(audioService.getNowPlayingText());
                                }

                                updatePlayPauseVisibility(true);

                                if (blinker != null)
                                {
                                    if (currentTimeText != null)
                                    {
                                        blinker.stop();
                                        currentTimeText.setVisibility(View.VISIBLE);
                                    }
                                }

                                if (seekBar != null)
                                {
                                    seekBar.setProgress(0);
                                }

                                setCurrentTimeText("0:00");

                                break;

                            // Playing calls updateSeekBar, which sets the maximum and starts the
                            // once-a-second progress updates.
                            case Playing:
                                updateSeekBar();
                                updatePlayPauseVisibility(true);

                                if (blinker != null)
                                {
                                    if (currentTimeText != null)
                                    {
                                        blinker.stop();
                                        currentTimeText.setVisibility(View.VISIBLE);
                                    }
                                }

                                break;

                            // Paused shows play and starts blinking the current time.
                            case Paused:
                                updatePlayPauseVisibility(false);

                                if (blinker != null)
                                {
                                    blinker.start();
                                }

                                break;

                            default:
                                break;
                        }

                    // Every state change redraws the rows, which show each track's playback mark.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.lantevel.ilir7band.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Positions are only applied while a seek bar is cached; the value shares
                    // units with the maximum set from getDuration.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.lantevel.ilir7band.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text becomes no_track. A real text while the service is stopped is
                    // blanked unless the title already shows no_track, matching the Stopped
                    // handler.
                    text = intent.getStringExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT");

                    if ((text == null) || (text.length() == 0))
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(
                                                                    R.string.no_track))))
                        {
                            text = "";
                        }
                    }

                    setTrackTitleText(text);
                }
                else if ("com.lantevel.ilir7band.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.lantevel.ilir7band.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the title line; a null message leaves it unchanged.
                    text = intent.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE");

                    if (text != null)
                    {
                        setTrackTitleText(text);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.lantevel.ilir7band.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist-manager results to this screen: adopts a loaded or expanded list, asks for
     * expansion when nothing could be loaded, and stops the spinner on an expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service with the old
                // list; a service with no list also counts, and both cases receive the new list
                // below.
                boolean playlistIsPlaying =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist currentPlaylist;
                // The manager keeps its result in a static slot, and a null there leaves the
                // screen unchanged. The stored modes are applied to the adopted list before the
                // service sees it.
                currentPlaylist = Audio296514_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A loaded list is written back through the manager right away.
                    savePlaylistFile();

                    if (playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this list, the time starts blinking as on a
                    // paused broadcast.
                    if ((audioService != null) &&
                        isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() ==
                                          AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a loaded list but without a save request; expandPlaylist
                // already asked the manager to save after expanding.
                boolean playlistIsPlaying =
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist currentPlaylist;
                currentPlaylist = Audio296514_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playlistIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString;

                statusString = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // Only ERROR_EXPANDING stops the spinner; valueOf throws for a status name it
                    // does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a list to the service while keeping its current track. A service list that is not the
     * same playlist as p makes this return early without handing p over. If the lists differ in
     * content, the service's current item is found in p by item and then by uri, and that index
     * becomes p's current one. p then copies the service's playback state.
     */
    private void applyPlaylist(Playlist p)
    {
        if ((audioService != null) && (p != null))
        {
            Playlist currentPlaylist;
            currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                Playlist.init();

                if (!currentPlaylist.isEqualTo(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(p))
                    {
                        return;
                    }

                    int index;
                    AudioItem t;

                    index = currentPlaylist.getCurrentIndex();

                    // Example: the service list's index 3 holds a different item from the one
                    // playing, and the playing uri sits at index 5 of p, so p's current index
                    // becomes 5. A matching index 3 is used as it is.
                    if ((index == -1) ||
                        (!AudioItem.areSame(currentPlaylist.getItem(index),
                                                audioService.getCurrentItem())))
                    {
                        t = audioService.getCurrentItem();

                        if (t != null)
                        {
                            index = p.indexOf(t);

                            if (index == -1)
                            {
                                index = p.indexOf(t.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found in p (-1) leaves p's current index unchanged.
                    if (p.isValidIndex(index))
                    {
                        p.setCurrentIndex(index);
                    }
                }

                p.playbackState = audioService.getState();
            }

            // This also runs when the service had no list at all, so p is handed over as it is.
            audioService.setPlaylist(p);
            audioService.skipCount = 0;
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws for a stored name that matches no
     * constant and never returns null, so the fallbacks below only run when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences sp;
        sp = getSharedPreferences("com.lantevel.ilir7band.AudioActivity",
                                  Context.MODE_PRIVATE);
        Playlist.RepeatMode mode = null;

        if (sp != null)
        {
            mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same valueOf rule and fallback order
     * (list, then service, then SEQUENTIAL) as loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences sp;
        sp = getSharedPreferences("com.lantevel.ilir7band.AudioActivity",
                                  Context.MODE_PRIVATE);
        Playlist.ShuffleMode mode = null;

        if (sp != null)
        {
            mode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track downloaded for playing is played once it is in the cache. Every broadcast
            // redraws the list, which shows each track's cache state.
            String action = intent.getAction();
            // Autoplay needs one of the two "file is available" actions, the AUTOPLAY extra set to
            // true, and a playlist in which the uri is looked up with indexOf.
            if (("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false) && (playlist != null))
            {
                playTrackAt(playlist.indexOf(intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI")));
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Adopts the playback service once bound. If the service already holds a non-empty copy of
     * this playlist, that instance replaces the local one, so both share one current index and
     * state. If the service has no list or an empty one, it gets this one. The icons are then
     * refreshed from preferences.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A service already paused starts the blinking time at once.
            if (audioService.getState() ==
                              AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding some other non-empty list is left alone; this screen keeps its
                // own list until the user plays from it.
                if ((servicePlaylist != null) && (servicePlaylist.getCount() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.skipCount = 0;

                        audioService.setPreserveState(false);

                        PlaylistAdapter adapter;
                        adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    audioService.setPreserveState(false);
                }

                // A pending auto-start runs once a local list exists.
                if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps the last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at this screen's cache file before any sync, then starts a new
     * CacheSyncTask for every connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCacheFile("Audio296514_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio296514.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    /**
     * Re-finds the seek bar on every call, enabling it only while the service holds this list. For
     * a prepared track it sets max to the duration and shows position and total, with -1 shown as
     * "0:00". It schedules progressUpdater after 1000 ms while playing and installs a fresh change
     * listener.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    int seekPosition;

                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, which
                    // playTrackAt arranges by nulling trackTitleText.
                    if (trackTitleText == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    seekPosition = audioService.getDuration();

                    if (seekPosition != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service is on this list; the
                        // time text follows the thumb in either case.
                        if ((fromUser) && (audioService != null))
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The play/pause pair follows the service's playing flag on every sync.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                // A bar with no matching service is only disabled; its progress and listener stay
                // as they were.
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    /**
     * Refreshes the bar from the service's position and re-posts itself after 1000 ms while the
     * service is playing; once playback stops, or seekBar is nulled in onStop, the chain ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int seekPosition;

            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                seekPosition = audioService.getCurrentPosition();

                // A position of -1 shows "0:00" as the time.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Update every second.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Moves the list's cursor first, then fetches the row from the adapter. Without that item or a
     * service nothing is sent. Otherwise the service gets this list with skip count and
     * preserve-state reset, plus a PLAY intent carrying the index.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item;
        item = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
            audioService.setPreserveState(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar take the title from the
            // service.
            trackTitleText = null;

            // If the service is not bound yet, the same intent is used to bind, and the seek bar
            // syncs in the connection callback instead.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * The manager reads the list from its static slot, so it is published before the SAVE intent,
     * which carries only the file name.
     */
    private void savePlaylistFile()
    {
        Intent intent;
        intent = new Intent("com.lantevel.ilir7band.Audio296514.PlaylistManager.action.SAVE", null,
                            this, Audio296514_PlaylistManager.class);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME",
                        "Audio296514_playlist.json");
        Audio296514_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Second step of the sound-setting chain. Without storage permission the request code is the
     * type itself (1, 2 or 3), answered in onRequestPermissionsResult, behind a rationale dialog
     * when the system asks for one. With permission the type maps 1 to 1, 2 to 2 and 3 to 4 and
     * runs at once.
     */
    private void requestStoragePermission(final int type, int pos)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = pos;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                       Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                 Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface d,
                                                                    int which)
                                                {
                                                    switch (which)
                                                    {
                                                        // The rationale's OK button requests the permission
                                                        // with the parked type, since this listener runs
                                                        // after the method has returned.
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                            ActivityCompat.
                                                                requestPermissions(
                                                                    Audio296514.this,
                                                                    new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                                                            break;

                                                        // Declining or cancelling clears the parked request
                                                        // so nothing runs later.
                                                        case DialogInterface.BUTTON_NEGATIVE:
                                                        default:
                                                            pendingRingtoneType = -1;
                                                            pendingTrackIndex = -1;
                                                            break;
                                                    }
                                                }
                                            },
                                            new DialogInterface.OnCancelListener()
                                            {
                                                @Override
                                                public void onCancel(DialogInterface d)
                                                {
                                                    pendingRingtoneType = -1;
                                                    pendingTrackIndex = -1;
                                                }
                                            });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    setAsRingtoneOrSound(pos, 1);
                    break;

                case 2:
                    setAsRingtoneOrSound(pos, 2);
                    break;

                case 3:
                    setAsRingtoneOrSound(pos, 4);
                    break;

                default:
                    break;
            }

            // The pending values are cleared right after a direct run; the dialog paths clear them
            // in their own callbacks.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when system settings are not writable: confirming opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes the chain.
     */
    private void requestWriteSettingsPermission(final int type, int pos)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = pos;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface d,
                                                            int which)
                                        {
                                            switch (which)
                                            {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                {
                                                    Intent intent;
                                                    intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                    intent.setData(Uri.parse(
                          "package:" + "com.lantevel.ilir7band"));
                                                    startActivityForResult(intent, 50);
                                                    break;
                                                }

                                                case DialogInterface.BUTTON_NEGATIVE:
                                                default:
                                                    pendingRingtoneType = -1;
                                                    pendingTrackIndex = -1;
                                                    break;
                                            }
                                        }
                                    },
                                    new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public void onCancel(DialogInterface d)
                                        {
                                            pendingRingtoneType = -1;
                                            pendingTrackIndex = -1;
                                        }
                                    });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only request 50 belongs to this chain. Writable settings now with a parked request
        // continue to the storage step; otherwise the parked request is dropped.
        if(requestCode == 50)
        {
            if (canWriteSystemSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared after every result, including denials and codes passed to
        // the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Telephony counts as present when no TelephonyManager is returned; only PHONE_TYPE_NONE
     * counts as absent.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android M apps needed no runtime grant to write system settings, so older versions
     * return true.
     */
    private boolean canWriteSystemSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Expands the refresh item's action view as the spinner; without the item the request is
     * parked in progressStartPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation does not
     * start a stale spinner.
     */
    void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Saves the first fully visible row (-1 becomes 0) under "listIndex", plus the list's playback
     * state name and current index; refreshTrackList reads "listIndex" back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);

            if (sp != null)
            {
                SharedPreferences.Editor ed;
                ed = sp.edit();

                if (ed != null)
                {
                    ed.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Dialog 2 inflates a new info view per creation and keeps it in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; its OK button and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(
                    trackInfoView).setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        // Backing out of the progress dialog cancels the running fetch, clears the
                        // pending item so the listener ignores late results, and removes the
                        // dialog so the next request builds and prepares it anew.
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });

                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled and the service reference dropped, so no late
        // callback works on this activity through them.
        super.onDestroy();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }
}
