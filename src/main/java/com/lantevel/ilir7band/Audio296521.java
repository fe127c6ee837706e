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
 * The activity is its own click, track-click and context-menu listener, so refreshPlaylistAdapter
 * passes this same object to the adapter for all three roles.
 */
public class Audio296521 extends AndromoActivity
		implements View.OnClickListener,
			PlaylistAdapter.OnTrackClickListener,
			PlaylistAdapter.ContextMenuListener
{
	/**
	 * Created while the activity is constructed, so it posts onto the main thread; showTrackInfo
	 * and the track-info error paths use it to move dialog work there.
	 */
	private final Handler handler = new Handler();
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentReachabilityChecker navigationHelper = new AndromoActivity.ParentReachabilityChecker();
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The list shown on screen. It is replaced by the manager's playlist after a load or expand
	 * broadcast, or by the service's own object when the service already holds a playlist with the
	 * same identity; in that case both hold one object, so index and mode changes reach the
	 * service directly.
	 */
	private Playlist playlist;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Volatile; compared with a live stream's uri in isNewBad7Html to decide whether a metadata
	 * fetch starts, and carried across recreation in the saved state bundle.
	 */
	volatile String lastBad7Html;
	/**
	 * Item whose details are being fetched. It is set before showDialog(3), saved in the bundle so
	 * a recreated activity gets it back, and cleared when the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Scroll offset of the details dialog, captured in onSaveInstanceState and re-applied by a
	 * posted scroll in onPrepareDialog; showTrackInfo resets it to 0 for each new item.
	 */
	int trackInfoScrollY;
	/**
	 * The strings from here down back the sections of dialog 2; a null or empty value hides that
	 * section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text passed to setTrackTitleText; saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * Filled from the binder in serviceConnection and set to null only in onDestroy; it is null
	 * until the first bind completes, which is why the click and menu handlers check it.
	 */
	private AudioService audioService;
	/**
	 * Filled from the binder in cacheConnection; while it is null, download and delete choices
	 * fall back to started-service intents.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private CacheTask pendingCache;
	/**
	 * True when the resource arrays describe tracks that need expanding; decides whether the
	 * playlist comes through the manager service and whether onStop writes it back.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistAdapter and the service connection start track 0; onCreate clears
	 * it on every create.
	 */
	private boolean needsRefresh;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item whose action view is expanded as a progress indicator during expansion; null
	 * before the options menu is built or when the refresh item was removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Last toolbar color other than -1 from onToolbarSwatchReady, also used as the music controls'
	 * background.
	 */
	private int toolbarColor;
	// Is true when we need the spinning progress action frame, but the refresh
	// action item isn't available yet.
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open; its OK button and cancel listener clear it. It is saved so the
	 * scroll offset and the playlist's load age can follow recreation.
	 */
	boolean showingTrackInfo;
	private boolean cacheBound;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getId; it is passed to AppInfo.getName when
	 * share text falls back to the app's name.
	 */
	int colorIndex = -1;
	// Remembers the request and the list item while asking for permissions
	private int pendingPermissionType = -1;
	/**
	 * Both pending values are -1 when no permission flow is active; pendingPermissionType holds
	 * the context-menu group id 1, 2 or 3, which also serves as the storage permission request
	 * code.
	 */
	private int pendingPermissionItem = -1;
	// Toast used by multiple methods
	private Toast toast = null;
	/**
	 * Keeps this starting value until applyToolbarColorsFromTheme finds a toolbar theme or is
	 * given a color; it tints the play, pause, previous and next icons and the title and time
	 * texts.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their off state; equal to primaryColor when no
	 * toolbar theme attribute resolves.
	 */
	private int secondaryColor = -536870913;
	/**
	 * These flags gate context menu entries and their handlers; all start true and, being private,
	 * are never reassigned by this class.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, so repeated starts do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Flipped by the blink runnable on each tick to alternate the current-time text between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Looked up again on every updateSeekBar call and set to null in onStop, which ends the
	 * once-per-second progress loop at its next tick.
	 */
	private SeekBar seekBar;
	/**
	 * Doubles as a flag: while null, updateSeekBar writes the service's now-playing text as the
	 * title. playTrackAt and onStop clear it, and setTrackTitleText fills it again.
	 */
	private TextView trackTitleView;
	/**
	 * Background fetch for the pending details; cancelled by onDestroy or when the progress dialog
	 * is cancelled.
	 */
	private TrackInfoTask trackInfoTask;
	/**
	 * Display rotation read in onCreate; stays -1 if no default display is returned.
	 */
	private int rotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio296521_activity_title);

		// Replaces the stub with the music controls layout; with an inflated id of -1 (View.NO_ID)
		// the inflated root keeps the id from its own layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1);
			View layout = musicControlsStub.inflate();
			if(layout == null)
			{
				// Inflating the ViewStub failed. Hide it.
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are looked up only while still null; every listener is
		// attached only when its view exists, so a layout lacking a control still works.
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			repeat.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(colorIndex == -1) {
			colorIndex = AppInfo.getId(this);
		}
		// Becomes true when the bundle shows a details dialog was open or a details fetch was
		// pending; then the saved playlist is requested with a maximum age of 0 instead of one
		// day.
		boolean showingTrackInfoOnCreate = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showingTrackInfoOnCreate = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Going through setTrackTitleText also puts the restored text back into statusText.
			if(statusText != null)
			{
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsRefresh = false;
		// When the manager is already loading or expanding, as for an activity recreated
		// mid-request, no new request is sent; the result arrives later as a broadcast to the
		// receiver registered in onStart.
		if(!Audio296521_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio296521_track_types,
					R.array.Audio296521_track_files);
			if(playlistExpandable)
			{
				// The playlist needs to be expanded
				needRefreshAction = true;
				// Attempt to load a saved playlist first. When loading is finished,
				// a broadcast will occur and playlist expansion will be considered.
				long maxAge = 1000 * 60 * 60 * 24;
				// The default maxAge is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; the product
				// still fits in an int before being widened to long.
				if(showingTrackInfo || showingTrackInfoOnCreate)
				{
					maxAge = 0;
				}
				// Only starts the LOAD request; the playlist field stays null until
				// PLAYLIST_LOADED arrives, or until PLAYLIST_NOT_LOADED triggers expandPlaylist
				// and PLAYLIST_EXPANDED follows.
				loadPlaylistFile(maxAge);
			}
			else
			{
				// No need to expand
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The playlist is built from the path and the files, titles, descriptions and
				// types arrays; shuffle and repeat come from the stored preferences, so it starts
				// in the user's last modes.
				expander.path = "Audio296521/playlist_778781_674900_296521";
				expander = expander.addTracks(this,
						R.array.Audio296521_track_files,
						R.array.Audio296521_track_titles,
						R.array.Audio296521_track_descriptions,
						R.array.Audio296521_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				// The adapter is set up at once, because no manager broadcast follows for a
				// playlist built locally.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// A load or expand operation is in progress.
			if(savedInstanceState == null)
			{
				// On a fresh start there are no saved flags, so expandability and the need for the
				// refresh item are computed here; on recreation the bundle already supplied them.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio296521_track_types,
						R.array.Audio296521_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio296521_PlaylistManager.isExpanding(this))
			{
				// Shows the spinner in the refresh item, or records the request in
				// startProgressWhenReady until the options menu exists.
				showRefreshAction();
			}
		}
		// Set the volume controls to act on the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Keep a reference to the current device rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColorsFromTheme take its primary color from the toolbar theme.
		applyToolbarColorsFromTheme(-1);
	}

	/**
	 * Chooses primaryColor, derives secondaryColor from the toolbar theme, then tints the
	 * controls: play, pause, previous, next and the title and time texts get primaryColor, the
	 * shuffle and repeat indicators get secondaryColor. A color of -1 means the theme's primary
	 * color; if the theme attribute does not resolve, primaryColor keeps its previous value.
	 * onToolbarSwatchReady calls it again with a swatch color, replacing every tint.
	 */
	private void applyToolbarColorsFromTheme(int color)
	{
		if(color == -1)
		{
			int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(attr != 0)
			{
				this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
			}
		}
		else
		{
			this.primaryColor = color;
		}
		// secondaryColor stays equal to primaryColor when no toolbar theme attribute resolves.
		this.secondaryColor = this.primaryColor;
		int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(attr != 0)
		{
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), this.primaryColor);
		}
		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if(playIcon != null)
		{
			playIcon.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if(pauseIcon != null)
		{
			pauseIcon.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final TextView titleLabel = (TextView) findViewById(R.id.track_title);
		if(titleLabel != null)
		{
			titleLabel.setTextColor(this.primaryColor);
		}
		final TextView currentLabel = (TextView) findViewById(R.id.time_current);
		if(currentLabel != null)
		{
			currentLabel.setTextColor(this.primaryColor);
		}
		final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if(prevIcon != null)
		{
			prevIcon.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if(nextIcon != null)
		{
			nextIcon.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// Both indicators get the off tint here whatever the current mode; updateShuffleIndicator
		// and updateRepeatIndicator apply the mode-dependent tint.
		final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIcon != null)
		{
			repeatIcon.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final TextView totalLabel = (TextView) findViewById(R.id.time_total);
		if(totalLabel != null)
		{
			totalLabel.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Overridden with an empty body, so the base class's version is not run.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isSeekBarEnabled()
	{
		return true;
	}

	private static boolean isLoggingEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isAutoPlayEnabled()
	{
		return false;
	}

	/**
	 * Asks Audio296521_PlaylistManager, as a started service, to read Audio296521_playlist.json,
	 * passing maxAge as the MAX_AGE_MILLISECS extra; the outcome comes back as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAge)
	{
		// Try to load playlist
		Intent intent = new Intent("com.lantevel.ilir7band.Audio296521.PlaylistManager.action.LOAD", null,
				Audio296521.this, Audio296521_PlaylistManager.class);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296521_playlist.json");
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Seeds the manager with a playlist holding the path, modes and class name but no tracks, then
	 * sends the ids of the four resource arrays so the service can fill it; SAVE_AFTER_EXPANDING
	 * asks for the JSON file to be written afterwards. The answer is a PLAYLIST_EXPANDED
	 * broadcast, or an ERROR with status ERROR_EXPANDING, and both hide the spinner started here.
	 */
	private void expandPlaylist()
	{
		// Expand the playlist
		Intent intent = new Intent("com.lantevel.ilir7band.Audio296521.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio296521_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio296521/playlist_778781_674900_296521";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Playlist playlist = expander.build();
		// The playlist reaches the manager through a static setter, not the intent; savePlaylist
		// uses the same setter.
		Audio296521_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio296521_track_files);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio296521_track_titles);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio296521_track_descriptions);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio296521_track_types);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME",
				"Audio296521_playlist.json");
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Show progress in the refresh action while expanding
		showRefreshAction();
	}

	/**
	 * Hands the current playlist to the manager through its static setter and asks it to write
	 * Audio296521_playlist.json; the PLAYLIST_SAVED broadcast that follows needs no handling.
	 */
	private void savePlaylist()
	{
		// Save playlist for next time
		Intent intent = new Intent("com.lantevel.ilir7band.Audio296521.PlaylistManager.action.SAVE", null,
				Audio296521.this, Audio296521_PlaylistManager.class);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME",
				"Audio296521_playlist.json");
		Audio296521_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Returning from the stopped state re-syncs an expandable playlist by the manager's status:
	 * EXPANDED triggers a fresh expansion, SAVED reloads the file with the one-day limit of
	 * 86,400,000 ms, and any other status leaves the playlist alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio296521_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(1000 * 60 * 60 * 24); // 24 hours
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The list position and playback state are saved on every pause, so a later create can scroll
	 * back to the same row.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Save current listIndex
		savePlaybackState();
		// Reset state variable
		retainingConfig = false;
	}

	/**
	 * onSaveInstanceState has already run by now, so clearing pendingTrackInfoItem here does not
	 * remove it from a bundle used to recreate the activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Binds both services and registers the four receivers; each step is skipped when already
	 * done, and onStop undoes them in matching pairs.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceBinding)
		{
			// The playback service needs to be independent of the activity
			// lifecycle. Activity needs to use a service binding to
			// communicate to the service.
			serviceBinding = true;
			// PLAYER_TYPE 0 goes with the bind intent; onClick sends the same value with its play
			// intent.
			Intent serviceIntent = new Intent("com.lantevel.ilir7band.audio.action.START",
					null, Audio296521.this, AudioService.class);
			serviceIntent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service when needed;
			// serviceConnection.onServiceConnected then fills audioService.
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		if(!cacheBound)
		{
			bindService(new Intent("com.lantevel.ilir7band.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Actions from the playback service; AudioServiceReceiver drops all of them unless the
		// service is playing this activity's playlist.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.broadcast.STATE_CHANGED");
			filter.addAction("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lantevel.ilir7band.broadcast.POSITION_CHANGED");
			filter.addAction("com.lantevel.ilir7band.broadcast.TRACK_CHANGED");
			filter.addAction("com.lantevel.ilir7band.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lantevel.ilir7band.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if(cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		if(playlistReceiver == null)
		{
			// PLAYLIST_SAVED needs no handling; ERROR is acted on only for an expansion failure.
			IntentFilter filter = new IntentFilter(
					"com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		// Refreshes the controls at once, which matters when audioService is still set from an
		// earlier bind; otherwise the connection callback does it.
		updateSeekBar();
	}

	/**
	 * An expandable playlist is written back on every stop, except while the manager reports a
	 * save or expansion in progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable && !Audio296521_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing these cached views stops the progress loop at its next tick and makes the next
		// updateSeekBar and setTrackTitleText look the views up again.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh spinner and clears any deferred request for it.
		hideRefreshAction();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio296521_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Writes every value onCreate reads back. The scroll offset is stored only while the details
	 * dialog is open; otherwise it is not saved and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone, notification and alarm group ids passed by
	 * requestStoragePermissionForSound; each maps to its RingtoneManager type and uses
	 * pendingPermissionItem as the list position. Other codes go to the base class, and the
	 * pending pair is reset to -1 whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch(requestCode)
		{
		case 1:
		{
			// If request is cancelled, the result arrays are empty.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// This request was for setting as a ringtone
				setMediaAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2:
		{
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// This request was for setting as a notification sound
				setMediaAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3:
		{
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// This request was for setting as an alarm sound
				setMediaAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Routes control clicks by view id. Play, pause and stop always go to the service by intent;
	 * previous and next go to the service only while it plays this playlist, and otherwise just
	 * move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
		{
			return;
		}
		int viewId = view.getId();
		if(viewId == R.id.play)
		{
			if(audioService != null)
			{
				// The playlist is handed to the service before the play intent so TRACK_INDEX
				// refers to this list; without a playlist, index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.skipCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, Audio296521.this, audioService.getClass());
				playIntent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX",
						playlist != null? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(viewId == R.id.pause)
		{
			if(audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, Audio296521.this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if(viewId == R.id.stop)
		{
			if(audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio296521.this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if(viewId == R.id.prev)
		{
			// isPlayingCurrentPlaylist has already checked audioService for null.
			if(isPlayingCurrentPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, Audio296521.this, audioService.getClass());
				startService(prevIntent);
			}
			else if(playlist != null)
			{
				playlist.movePrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				// No playlist to manipulate
				Toast.makeText(Audio296521.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if(viewId == R.id.next)
		{
			if(isPlayingCurrentPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, Audio296521.this, audioService.getClass());
				startService(nextIntent);
			}
			else if(playlist != null)
			{
				playlist.moveNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				// No playlist to manipulate
				Toast.makeText(Audio296521.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if(viewId == R.id.indicator_shuffle) {
			// Toggle shuffle mode
			final Playlist.ShuffleMode mode;
			// The toggle reads the stored mode, not the playlist field, so it flips whatever
			// applyShuffleMode last saved.
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				applyShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				applyShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
			}
		} else if(viewId == R.id.indicator_repeat) {
			// Advance sequence: OFF -> ONE -> ALL -> OFF ...
			Playlist.RepeatMode mode = loadRepeatMode();
			switch(mode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Entries were added with the action as group id and the list position as item id, so both are
	 * read back here; an item id of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int position = item.getItemId();
		if(position != -1)
		{
			int groupId = item.getGroupId();
			switch(groupId)
			{
			case 1: // Ringtone
				if(ringtoneEnabled)
				{
					// Setting a sound needs write-settings access first; only once that is held
					// does the storage permission step run, and both paths end in setMediaAs.
					if(canWriteSettings())
					{
						requestStoragePermissionForSound(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2: // Notification sound
				if(notificationSoundEnabled)
				{
					if(canWriteSettings())
					{
						requestStoragePermissionForSound(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3: // Alarm sound
				if(alarmSoundEnabled)
				{
					if(canWriteSettings())
					{
						requestStoragePermissionForSound(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4: // Share
				if(shareEnabled)
				{
					// The share text comes from buildNowPlayingText for the chosen row; when the
					// playlist or item is missing no intent is built and a toast explains why.
					Intent intent = null;
					if(this.playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							String playingText = buildNowPlayingText(audioItem);
							if(playingText.length() == 0)
							{
								playingText = getString(R.string.listening_to,
										AppInfo.getName(this, colorIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// No playlist to manipulate
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case 6: // Track info
			{
				AudioItem audioItem = playlist != null? playlist.getItem(position) : null;
				if(audioItem != null)
				{
					boolean doShowInfo = false;
					if(audioItem.mediaType.isLiveStream())
					{
						doShowInfo = true;
					}
					else
					{
						doShowInfo = true;
					}
					if(doShowInfo)
					{
						// The item is stored before showDialog(3) because onPrepareDialog reads
						// pendingTrackInfoItem to decide which fetch to start.
						this.pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: // Download track and play
				// Live streams and non-cacheable items are skipped. With a bound cache service the
				// download is requested directly, otherwise a DOWNLOAD intent starts the service;
				// both paths pass true, as the call's last value or the AUTOPLAY extra, and
				// AudioCacheServiceReceiver plays a track whose cache broadcast carries AUTOPLAY.
				if(this.playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						if(audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent cacheIntent = new Intent(
										"com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY",
										true);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12: // Download track
				if(this.playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						if(audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent cacheIntent = new Intent(
										"com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY",
										false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs the bound service; there is no intent fallback.
				if(this.playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Play and enqueue-and-play both reduce to playTrackAt.
			case 14: // Play
			{
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: // Enqueue and play
			{
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: // Pause
			{
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track; preserved state is switched off before the intent.
				if(audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrent(position))
				{
					audioService.skipCount = 0;
					audioService.setPreserveState(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, Audio296521.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case 17: // Stop
			{
				if(audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrent(position))
				{
					audioService.skipCount = 0;
					audioService.setPreserveState(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, Audio296521.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case 18: // Reset
			{
				// For the row the service is playing, the track is rewound to 0 and its stored
				// cache progress cleared; for any other row only the cache progress is cleared.
				// The list is redrawn only when something was reset.
				if(audioService != null && playlist != null)
				{
					boolean changed = false;
					if(playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(position))
					{
						audioService.skipCount = 0;
						audioService.setPreserveState(false);
						audioService.seekTo(0);
						if(cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					}
					else if(cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(position), 0);
						changed = true;
					}
					if(changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy directly when bound, otherwise through a DELETE intent to
			// the cache service.
			case 19: // Delete
				if(this.playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						if(cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.lantevel.ilir7band.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI",
									audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if(position >= 0)
		{
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every entry uses the row position as item id so onContextItemSelected can find the row. The
	 * ringtone entry also needs hasTelephony(), and the download, cancel and delete entries appear
	 * only for cacheable items; a null item still gets the sound and share entries under a generic
	 * header.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu,
			int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Remote files can be downloaded into the cache and deleted from it.
			if(audioItem != null && audioItem.isCacheable())
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	/**
	 * Runs each time a managed dialog is shown, including when the framework re-shows it after
	 * recreation. For dialog 2 it copies the track fields into the inflated view; for dialog 3 it
	 * starts the fetch for pendingTrackInfoItem: a metadata fetch for live streams, an asset read
	 * for bundled tracks, and a remote read otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			// trackInfoView exists once onCreateDialog(2) has run, which the framework does before
			// preparing the dialog.
			if(showingTrackInfo && this.trackInfoView != null)
			{
				// Populate the audio info
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleView != null)
				{
					// An empty or null title shows the track_has_no_title string instead.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Each section below follows one pattern: with a non-empty value the heading,
				// divider and text are made visible and the text set; otherwise all three are
				// GONE.
				TextView catView = null;
				View label = null;
				View line = null;
				View content = null;
				// Artist
				label = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				content = trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(label != null)
					{
						label.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(content != null)
					{
						catView = (TextView) content;
						catView.setText(trackInfoArtist);
						catView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(label != null)
					{
						label.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(content != null)
					{
						content.setVisibility(View.GONE);
					}
				}
				// Album
				label = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				content = trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(label != null)
					{
						label.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(content != null)
					{
						catView = (TextView) content;
						catView.setText(trackInfoAlbum);
						catView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(label != null)
					{
						label.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(content != null)
					{
						content.setVisibility(View.GONE);
					}
				}
				// Year
				label = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				content = trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(label != null)
					{
						label.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(content != null)
					{
						catView = (TextView) content;
						catView.setText(trackInfoYear);
						catView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(label != null)
					{
						label.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(content != null)
					{
						content.setVisibility(View.GONE);
					}
				}
				// Shoutcast stuff
				label = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				content = trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(label != null)
					{
						label.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(content != null)
					{
						catView = (TextView) content;
						catView.setText(trackInfoShoutcast);
						catView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(label != null)
					{
						label.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(content != null)
					{
						content.setVisibility(View.GONE);
					}
				}
				// Description/overview
				label = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				content = trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(label != null)
					{
						label.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					// Restore the saved scroll position.
					if(content != null)
					{
						catView = (TextView) content;
						catView.setText(trackInfoDescription);
						catView.setVisibility(View.VISIBLE);
						// The scroll is posted instead of done now so it runs after the
						// description text set above has been laid out; ScrollView clamps scrollTo
						// to the content height it currently has.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(label != null)
					{
						label.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(content != null)
					{
						content.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3)
		{
			AudioItem audioItem = pendingTrackInfoItem;
			if(audioItem != null)
			{
				// A live stream is fetched again only when its uri differs from lastBad7Html;
				// otherwise details are shown at once with TrackInfo2.empty(), which showTrackInfo
				// treats as no metadata.
				if(audioItem.mediaType.isLiveStream())
				{
					if(isNewBad7Html(audioItem.uri))
					{
						pendingTrackInfoItem = audioItem;
						Audio296521_StreamInfoListener callback = new Audio296521_StreamInfoListener(Audio296521.this, audioItem);
						MetadataFetchTask metaTask = new MetadataFetchTask(callback);
						trackInfoTask = metaTask;
						// Runs in the background; trackInfoTask keeps a handle so onDestroy or the
						// progress dialog's cancel can stop it.
						metaTask.execute(new String[] {audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = audioItem;
					Audio296521_TrackInfoListener assetCallback = new Audio296521_TrackInfoListener(Audio296521.this, audioItem);
					if(audioItem.isAsset())
					{
						// Track info is in an asset
						AssetInfoTask assetTask = new AssetInfoTask(assetCallback);
						trackInfoTask = assetTask;
						try
						{
							String uri = audioItem.uri;
							// Asset uris are relative to the playlist's folder when one is set:
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if(folder != null && !"".equals(folder))
							{
								uri = folder + "/" + uri;
							}
							// openFd throws for a missing asset and also for one stored
							// compressed, which lands in the catch below.
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[] {afd});
						}
						catch (IOException e)
						{
							// On failure the pending state is cleared and an error runnable is
							// posted to the main thread.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null)
							{
								handler.post(new Audio296521_TrackInfoErrorRunnable(Audio296521.this));
							}
						}
					}
					else
					{
						// Track info is in a remote file
						RemoteInfoTask remoteTask = new RemoteInfoTask(assetCallback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] {audioItem.uri});
					}
				}
			}
			else
			{
				// Without a pending item there is nothing to fetch, so the error runnable is
				// posted.
				if(handler != null)
				{
					handler.post(new Audio296521_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Dialog 2 is the details view, whose OK button and cancel both clear showingTrackInfo; dialog
	 * 3 is an indeterminate progress box whose cancel stops the fetch. Other ids go to the base
	 * class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Audio296521.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio296521.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// removeDialog makes the framework forget this dialog, so the next
							// showDialog(3) builds a new one through onCreateDialog.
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

	/**
	 * True for any non-null value not equal to lastBad7Html; a null uri never counts as new.
	 */
	private boolean isNewBad7Html(String html)
	{
		return html != null && !html.equals(lastBad7Html);
	}

	/**
	 * Clears the pending fetch at once, then on the main thread closes the progress dialog, fills
	 * the details fields and opens dialog 2. With real metadata, the title gets the stream's song
	 * title after a blank line, and the stream section lists status, current and unique listeners,
	 * peak, maximum and bitrate, one per line. Artist, album and year are always blanked and the
	 * scroll reset, so the dialog starts at the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					String lineBreak = System.getProperty("line.separator");
					// The identity check against TrackInfo2.empty() treats that shared object as
					// no data.
					if(info != null && info != TrackInfo2.empty())
					{
						if(info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title
								+ lineBreak + lineBreak + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Format the track info text
						StringBuilder builder = new StringBuilder();
						String status;
						// Any non-zero online value counts as online.
						if(info.online != 0)
						{
							status = getString(R.string.metadata_status_online);
						}
						else
						{
							status = getString(R.string.metadata_status_offline);
						}
						builder.append(status)
							.append(lineBreak)
							.append(getString(R.string.metadata_current_listeners,
									Integer.valueOf(info.currentListeners),
									Integer.valueOf(info.uniqueListeners)))
							.append(lineBreak)
							.append(getString(R.string.metadata_peak_listeners,
									Integer.valueOf(info.peakListeners)))
							.append(lineBreak)
							.append(getString(R.string.metadata_max_listeners,
									Integer.valueOf(info.maxListeners)))
							.append(lineBreak)
							.append(getString(R.string.metadata_bitrate,
									Integer.valueOf(info.bitrate)));
						trackInfoShoutcast = builder.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBad7Html(item.uri);
				}
			});
		}
	}

	/**
	 * Keeps the share item always in the toolbar when enabled, and keeps the refresh item only
	 * when needRefreshAction is set. If a spinner was requested before the menu existed,
	 * startProgressWhenReady makes it appear now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Hide or show the share command
		if(this.showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Hide or show the refresh command
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
	 * are checked, so they follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set state of shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if(submenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				int itemId;
				if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem child = submenu.findItem(itemId);
				if(child != null) {
					child.setChecked(true);
				}
			}
		}
		// Set state of repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if(submenu != null) {
				int itemId;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch(mode) {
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
				MenuItem child = submenu.findItem(itemId);
				if(child != null) {
					child.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId())
		{
		// State is saved before re-expanding so the list can scroll back to the same row.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if(audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, Audio296521.this, this.audioService.getClass());
				startService(intent);
			}
			break;
		// With a prepared service track, the share text is the service's now-playing text (ignored
		// when it equals no_track) plus the uri of a shareable item; otherwise the playlist's
		// current item is formatted, and as a last resort the app is named.
		case R.id.share:
			// Determine what to share
			String playingText = "";
			if(audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if(nowPlaying != null && nowPlaying.length() > 0) {
					if(!nowPlaying.equals(getString(R.string.no_track))) {
						playingText = getString(R.string.listening_to, nowPlaying);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.isShareable()) {
					if(playingText.length() > 0) {
						playingText += " ";
					}
					playingText += currentItem.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				playingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if(playingText.length() == 0) {
				playingText = getString(R.string.listening_to,
					AppInfo.getName(this, colorIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, playingText);
			startActivity(intent);
			break;
		// Repeat choices need a playlist; without one the item falls through to the base class.
		case R.id.repeat_mode_off:
			if(playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Shuffle choices are applied and still passed on to the base class because handled is set
		// false.
		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
		{
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		default:
			handled = false;
		}
		if(!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * A toolbar color of -1 leaves the controls' background alone; the swatch color is always
	 * passed on, and -1 there makes applyToolbarColorsFromTheme fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor)
	{
		if(toolbarColor != -1)
		{
			// Cache it
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColorsFromTheme(swatchColor);
	}

	/**
	 * Moves the playlist's selection, then, when the adapter has an item at index and the service
	 * is bound, hands the service this playlist and sends a play intent with TRACK_INDEX. Clearing
	 * trackTitleView makes the next updateSeekBar set the title from the service. If not yet
	 * bound, the same intent is used to bind, and the connection callback updates the controls.
	 */
	private void playTrackAt(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null?
				(AudioItem) adapter.getItem(index) : null;
		if(audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.skipCount = 0;
			audioService.setPreserveState(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio296521.this, audioService.getClass());
			intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Enables the seek bar only while the service plays this playlist. For a prepared track it
	 * sets the range to the duration, shows position and total time, using 0:00 when the service
	 * reports -1, and starts the progress loop if playing. It also attaches the seek listener and
	 * updates play and pause visibility.
	 */
	private void updateSeekBar()
	{
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if(trackTitleView == null)
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						// progressRunnable posts itself again each second while the service plays,
						// so this starts a loop that ends when playback stops or seekBar is
						// cleared.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Set the listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; the service moves only when it plays this
						// playlist, but the time text follows the drag either way.
						if(fromUser && audioService != null)
						{
							if(isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The view is cached after the first lookup; the text is dropped when the layout has no
	 * time_total view.
	 */
	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still reaches the
	 * saved state.
	 */
	private void setTrackTitleText(String text)
	{
		this.statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * When both buttons are found, exactly one is visible: pause while isPlaying is true and the
	 * service plays this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean hasTrack = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(hasTrack)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(hasTrack)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static String formatTime(int milliseconds)
	{
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Stores in this activity's own preferences the first fully visible row, with -1 (none) turned
	 * into 0, which refreshPlaylistAdapter scrolls back to, plus the playlist's playback state
	 * name and current index; commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		// Save list index
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, updates the indicator, and stores its
	 * name under REPEAT_MODE in the named AudioActivity preferences that loadRepeatMode reads; a
	 * null or empty toastText shows no toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// Model
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// View
		updateRepeatIndicator(repeatMode);
		// Preferences
		SharedPreferences prefs = getSharedPreferences("com.lantevel.ilir7band.AudioActivity",
				MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Works like applyRepeatMode, but SHUFFLE also reorders the playlists. The service's playlist
	 * is shuffled only when it does not already share the local playlist's order, so a list held
	 * by both is not shuffled twice.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// Model
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist;
		if(audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}
		if(audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				if(playlist != null) {
					// Don't shuffle if the playlists hold the same tracks.
					if(!audioServicePlaylist.hasSameShuffle(playlist)) {
						audioServicePlaylist.shuffle();
					}
				} else {
					audioServicePlaylist.shuffle();
				}
			}
		}
		// View
		updateShuffleIndicator(mode);
		// Preferences
		SharedPreferences prefs = getSharedPreferences(
				"com.lantevel.ilir7band.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ALL_TRACKS shows the repeat icon in primaryColor, ONE_TRACK the repeat-one icon in
	 * primaryColor, and OFF or any other mode the repeat icon in secondaryColor; the last color
	 * filter set is the one that shows.
	 */
	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(indicator != null) {
			switch(repeatMode) {
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor,
						android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps whatever icon is set; SEQUENTIAL and any other mode
	 * reset the shuffle icon in secondaryColor.
	 */
	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(indicator != null) {
			switch(shuffleMode) {
				case SHUFFLE:
					indicator.setColorFilter(primaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor,
							android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Matching uses Playlist.isSamePlaylist, not identity.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// False while the service is unbound or before a playlist exists.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Aligns dest with what the service is playing, then makes dest the service's playlist. If the
	 * service's playlist differs from the playlist field and has another identity than dest, it
	 * returns without handing dest over. For the same identity it keeps the service's index when
	 * that row matches the service's current item, and otherwise searches dest for that item and
	 * then its uri, applying only a valid index. With no service playlist, dest is simply handed
	 * over.
	 */
	private void expandPlaylistIfNeeded(Playlist dest)
	{
		if(audioService != null && dest != null)
		{
			Playlist source = audioService.getPlaylist();
			if(source != null)
			{
				Playlist.init();
				if(!source.isEqualTo(playlist))
				{
					if(!source.isSamePlaylist(dest))
					{
						return;
					}
					// The service is using a playlist with the same ID, so
					// carry over its current track.
					int index = source.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(source.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = dest.indexOf(currentItem);
							if(index == -1)
							{
								index = dest.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if(dest.isValidIndex(index))
					{
						dest.setCurrentIndex(index);
					}
				}
				dest.playbackState = audioService.getState();
			}
			audioService.setPlaylist(dest);
			audioService.skipCount = 0;
		}
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, then scrolls to the
	 * listIndex saved by savePlaybackState, 0 when none is stored.
	 */
	private void refreshPlaylistAdapter()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio296521));
			}
			else
			{
				PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(audioAdapter != null)
				{
					audioAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Check to see if the audio service should be told to use the new
			// playlist.
			if(needsRefresh && playlist != null && audioService != null)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// By operator precedence this reads as stopped, or paused on another playlist;
				// only then does a pending refresh start track 0.
				if(audioService.isStopped() || audioService.isPaused() && !isPlaying)
				{
					playTrackAt(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and for ringtones that the device has telephony, each failure
	 * with its own toast. Then SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setMediaAs(final int position, final int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			if(this.playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(position)? playlist.getItem(position) : null;
				if(audioItem != null)
				{
					if(audioItem.mediaType.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					}
					else
					{
						if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							// Call a service to set the desired media
							Intent setIntent = new Intent(this, SetRingtoneService.class);
							setIntent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM", audioItem);
							setIntent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							setIntent.putExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(setIntent);
						}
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three types setMediaAs uses are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		// Return the name of the ringtone type
		String typeString;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		return typeString;
	}

	/**
	 * Expands the refresh item's action view as a spinner when the item exists; otherwise records
	 * the request in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	void hideRefreshAction()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * One Toast is reused, so quick repeated mode changes replace the text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				// Make a new Toast
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True when no TelephonyManager is returned or its phone type is anything but PHONE_TYPE_NONE,
	 * so only a device reporting no phone radio counts as unable to take a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M write-settings access needs no runtime grant, so true is returned without
	 * asking.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Remembers the request, asks for confirmation, and on OK opens the system write-settings
	 * screen for this package with request code 50, where onActivityResult resumes. The negative
	 * button, any other button and cancel all clear the pending pair.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int position)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.lantevel.ilir7band"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	/**
	 * If storage permission is held, sets the sound at once and clears the pending pair. Otherwise
	 * it requests WRITE_EXTERNAL_STORAGE with the group id 1 to 3 as request code, first showing a
	 * rationale dialog when the platform says one is due; onRequestPermissionsResult finishes the
	 * job.
	 */
	private void requestStoragePermissionForSound(final int ringtoneType, final int position)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user, then request the
				// permission if they agree.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is pendingPermissionType, set at the start of this
							// method.
							ActivityCompat.requestPermissions(Audio296521.this,
									new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
			}
			else
			{
				// Ask for permission
				ActivityCompat.requestPermissions(this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
				// Result is reported to onRequestPermissionsResult()
			}
		}
		else
		{
			// Permission has already been granted.
			switch(ringtoneType)
			{
			case 1:
				setMediaAs(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setMediaAs(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * resultCode is not consulted; access is read again through canWriteSettings, and if granted
	 * with a request still pending, the storage step follows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case 50: // WRITE_SETTINGS permission request
			boolean granted = canWriteSettings();
			if(granted)
			{
				if(pendingPermissionType != -1 && pendingPermissionItem != -1)
				{
					// Check the other needed permission
					requestStoragePermissionForSound(pendingPermissionType, pendingPermissionItem);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One listener serves both OK and Cancel; callers tell them apart by the which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Reads REPEAT_MODE from the named AudioActivity preferences, defaulting to OFF when nothing
	 * is stored; Enum.valueOf throws IllegalArgumentException for a stored name that is not a
	 * RepeatMode. The playlist, service and OFF fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.lantevel.ilir7band.AudioActivity",
				MODE_PRIVATE);
		if(prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if(audioService != null)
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
	 * Same scheme as loadRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.lantevel.ilir7band.AudioActivity",
				MODE_PRIVATE);
		if(prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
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

	/**
	 * With a title, the non-empty album, artist and year are added in that order inside
	 * parentheses, separated by commas, and a shareable item also gets its uri after a space;
	 * without a title the uri alone is used. Example: title "Song", no album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)". The result is always wrapped in the listening_to string,
	 * even when empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Determine what to share
		String nowPlaying = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear) {
					nowPlaying = title + " (";
					if(hasAlbum) {
						nowPlaying += album;
						if(hasArtist) {
							nowPlaying += ", " + artist;
						}
						if(hasYear) {
							nowPlaying += ", " + year;
						}
					} else if(hasArtist) {
						nowPlaying += artist;
						if(hasYear) {
							nowPlaying += ", " + year;
						}
					} else if(hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				if(item.isShareable()) {
					if(nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.lantevel.ilir7band.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, reapply the stored repeat and shuffle
	 * modes, sync the service and redraw the list; LOADED also saves the playlist and refreshes
	 * the seek bar and blinker, while EXPANDED hides the spinner. NOT_LOADED falls through to an
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service is bound
				// and holds either no playlist or one with the same identity as the old list.
				boolean isPlaying = true;
				if(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					isPlaying = false;
				}
				// Restore the settings that aren't saved
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio296521_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					expandPlaylistIfNeeded(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();
					// In that case the service is given the newly adopted object.
					if(isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.skipCount = 0;
					}
					isSeekBarEnabled();
					updateSeekBar();
					isLoggingEnabled();
					// A service paused on this playlist starts the blinking time text.
					if(audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinkTask != null)
						{
							blinkTask.start();
						}
					}
					isAutoPlayEnabled();
				}
			}
			else if("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
			}
			else if("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean isPlaying = true;
				if(audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					isPlaying = false;
				}
				// Restore the settings that aren't saved
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio296521_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					expandPlaylistIfNeeded(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if(isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.skipCount = 0;
					}
					isAutoPlayEnabled();
				}
				hideRefreshAction();
			}
			else if("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
				// Don't do anything. The file has been saved.
			}
			else if("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING is acted on; PlaylistStatus.valueOf throws for a status
				// name it does not know.
				String statusString = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignore the event if the tracks are different
			String action = intent.getAction();
			boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
			if(isPlayingCurrentPlaylist)
			{
				if("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingTextEnabled();
					String text = intent.getStringExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track; a non-empty one is blanked while the service
					// is stopped, unless the title already shows no_track.
					if(text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else
					{
						if(audioService != null)
						{
							if(audioService.getState() == AudioService.PlaybackState.Stopped)
							{
								if(statusText != null)
								{
									if(!statusText.equals(getString(R.string.no_track)))
									{
										text = "";
									}
								}
							}
						}
					}
					setTrackTitleText(text);
				}
				else if("com.lantevel.ilir7band.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to do
				}
				else if("com.lantevel.ilir7band.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar != null)
					{
						// SEEK_POSITION defaults to 0 when the extra is missing.
						int seekPosition = intent.getIntExtra("com.lantevel.ilir7band.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					}
					else
					{
						isLoggingEnabled();
					}
				}
				else if("com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.lantevel.ilir7band.extra.STATE");
					intent.getIntExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is null or not a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch(state)
					{
					// Stopped resets progress and time, shows the play button, stops blinking with
					// the time visible, and clears the title unless it already shows no_track.
					case Stopped:
						if(seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(statusText != null)
						{
							if(!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitleText("");
							}
						}
						break;
					// Preparing shows the pause button already, with the service's now-playing
					// text and progress reset to 0:00.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if(blinkTask != null && currentTimeView != null)
						{
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						isSeekBarEnabled();
						updateSeekBar();
						updatePlayPauseButtons(true);
						if(blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused is the only state that starts blinking; Stopped, Preparing and
					// Playing stop it and make the time visible again.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if(blinkTask != null)
						{
							blinkTask.start();
						}
						break;
					}
					default:
						break;
					}
					// Every state change redraws the list so its rows can show the new playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.lantevel.ilir7band.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE");
					if(message != null) {
						setTrackTitleText(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoPlayEnabled();
			// A track downloaded for playing is played once it is in the cache. Every broadcast
			// redraws the list, which shows each track's cache state.
			String action = intent.getAction();
			if(("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
					&& intent.getBooleanExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false) && playlist != null) {
				// indexOf finds the row in the local playlist whose uri matches the FROM_URI
				// extra.
				playTrackAt(playlist.indexOf(intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI")));
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs on a background thread after the cache service connects and reconciles each playlist
	 * item's cache record with the playback state. Its result is true when any record changed, and
	 * onPostExecute then redraws the list unless the task was cancelled. The activity field must
	 * be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio296521 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean updated;
			if(activity.playlist != null && activity.cacheService != null) {
				boolean deleteUnused = CacheSettings.isFileCheckEnabled();
				boolean autoDownload = CacheSettings.isQueueDownloadEnabled();
				if(activity.audioService != null) {
					// Playing
					boolean isPlayingCurrentPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem;
					if(isPlayingCurrentPlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}
					int count = activity.playlist.getCount();
					updated = false;
					// isCancelled is checked on each pass, so the cancel in onStop ends the loop
					// between items.
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null) {
							String uri = audioItem.uri;
							boolean isNowPlaying = audioItem.isSameAs(playingItem);
							// Correct any problems with CacheItem info
							if(activity.cacheService.hasItem(uri)) {
								CacheItem item = activity.cacheService.getItem(uri);
								// Clear the done flag of completed items whose file is gone
								if(item.done && !(deleteUnused && activity_isFileCached(activity, uri))) {
									activity.cacheService.setDone(uri, false);
									updated = true;
								}
								CacheItem.CacheState status = item.state;
								// Restart downloads if necessary
								if(autoDownload && status == CacheItem.CacheState.QUEUED) {
									// Queued items are downloaded again only when queue
									// downloading is enabled, skipping live streams and
									// non-cacheable items.
									if(audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!isPlayingCurrentPlaylist || !isNowPlaying)) {
									// A record still marked PLAYING or STREAMING for an item other
									// than the one being played is set to STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The item being played gets STREAMING or PLAYING from the service's
							// state, or PAUSED; a stopped service leaves its record as it is.
							if(isPlayingCurrentPlaylist && isNowPlaying)
							{
								if(activity.audioService.isPlaying()) {
									// Playing or streaming
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Not playing
					int count = activity.playlist.getCount();
					updated = false;
					// Without a playback service only done flags are checked; play states are left
					// unchanged.
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null) {
							String uri = audioItem.uri;
							// Only check done flag
							if(activity.cacheService.hasItem(uri)
									&& activity.cacheService.getItem(uri).done
									&& !(deleteUnused && activity_isFileCached(activity, uri))) {
								activity.cacheService.setDone(uri, false);
								updated = true;
							}
						}
					}
				}
			} else {
				if(activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				updated = false;
			}
			return new Boolean(updated);
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			if(!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {}
	}

	/**
	 * Ticks once a second: copies the service position into the seek bar and time text, with 0:00
	 * for -1, and posts itself again only while playing; a null seekBar ends the loop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					isLoggingEnabled();
				}
			}
		}
	};

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the service maps that uri to.
	 */
	private static boolean activity_isFileCached(Audio296521 activity, String streamUri)
	{
		return activity.cacheService != null && streamUri != null && streamUri.length() > 0
				&& new File(activity.cacheService.getFilePath(streamUri)).exists();
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Takes the service from the binder's reference, refreshes the controls, and starts
		// blinking for a paused service. If the service holds a non-empty playlist with the same
		// identity, the activity adopts that object so both share one list; if it holds none or an
		// empty one, it is given this playlist; a different non-empty playlist stays in the
		// service. The indicators are then redrawn from the stored modes.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			isLoggingEnabled();
			// Update the state blinker
			if(audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinkTask != null) {
					blinkTask.start();
				}
			}
			if(playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if(audioServicePlaylist != null && audioServicePlaylist.getCount() != 0) {
					if(playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.skipCount = 0;
						audioService.setPreserveState(isAutoPlayEnabled());
						isAutoPlayEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// The service has no tracks yet, so give it this playlist
					audioService.setPlaylist(playlist);
					audioService.skipCount = 0;
					audioService.setPreserveState(isAutoPlayEnabled());
				}
				isAutoPlayEnabled();
				if(needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}
			updateShuffleIndicator(Audio296521.this.loadShuffleMode());
			updateRepeatIndicator(Audio296521.this.loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/** Defines callbacks for the cache service binding */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Points the cache service at this activity's own record file before syncing, so the sync
		// task reads this list's records.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.switchCacheFile("Audio296521_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio296521.this;
			cacheTask.execute();
			isAutoPlayEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingCache = null;
			isAutoPlayEnabled();
		}
	};

	/**
	 * Each run flips currentTimeView between visible and invisible; the Blinker's start and stop
	 * calls begin and end the blinking.
	 */
	private Blinker blinkTask = new Blinker(new Runnable()
	{
		@Override
		public void run() {
			if(currentTimeView != null)
			{
				if(blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
}
