/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their broadcasts in the seek bar,
 * title, time labels and play/pause buttons. The playlist is either built straight from resource
 * arrays or, when expandable, loaded, expanded and saved through Audio296518_PlaylistManager,
 * whose replies arrive as broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers four receivers, and onStop saves the playlist, cancels cache syncing, unbinds and
 * unregisters them. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * local and the service playlist, while the menus drive track info, sharing, ringtones and cache
 * downloads.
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
 * Acts as its own click listener for the player controls and as the track click and context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Audio296518 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean ready = true;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	/**
	 * -1 means unset; onCreate fills it from AppInfo.getId, and the share fallbacks pass it to
	 * AppInfo.getName.
	 */
	int accentColor = -1;

	/**
	 * The ringtone request (1 ringtone, 2 notification, 3 alarm) and track position kept across
	 * the Write Settings screen and the permission dialogs; -1 in either means nothing is pending,
	 * and every result path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Texts for the track info dialog (id 2); onSaveInstanceState stores them and onCreate
	 * restores them, so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog (id 3) is active, and
	 * its presence after a restore forces a fresh playlist load.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch; cancelled by onDestroy or by cancelling the progress dialog, and cleared
	 * again in showTrackInfo.
	 */
	TrackInfoTask infoTask;
	private Toast toast = null;
	private int swatchColor;
	/**
	 * Tints for active and inactive controls; applyToolbarColors replaces both before any
	 * indicator is drawn with them.
	 */
	private int colorOn = -536870913;
	private int colorOff = -536870913;
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expansion, in which
	 * case the playlist goes through the playlist manager service instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service are available,
	 * either in onServiceConnected or in refreshPlaylistView; onCreate resets it to false.
	 */
	private boolean pendingAutoStart;
	/**
	 * Keeps the refresh item in the options menu; only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and stays null when the item is
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshItem runs before the menu exists; onCreateOptionsMenu replays it once
	 * refreshItem is known.
	 */
	private boolean refreshProgressPending;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist.PlaylistLoader pendingLoader;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private Blinker blinker;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceStarted is set as soon as a bind is requested, so onStart does not bind a second time
	 * before onServiceConnected sets serviceBound; onStop clears both.
	 */
	private boolean serviceBound;
	private boolean serviceStarted;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private Audio296518.CacheSyncTask cacheSyncTask;
	private boolean cacheBound = false;
	/**
	 * Feature switches read by the context menu and options menu; shareAsAction puts share in the
	 * toolbar, otherwise the item is removed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Flipped on every blinker tick, so the elapsed time alternates between shown and hidden.
	 */
	private boolean blinkVisible;
	private Runnable progressUpdater;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * hasNewHtml declines a stream metadata fetch for a uri equal to this value; it is saved and
	 * restored with the instance state.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Last text given to setTrackTitleText, recorded even when the view is missing; it is saved
	 * across recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructed the activity; used to run removeDialog and the info dialog work outside the
	 * current callback.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display captured in onCreate; -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Only builds the callbacks that capture this activity; no view is touched here, since
	 * onCreate has not run yet.
	 */
	public Audio296518() {
		serviceBound = false;
		serviceStarted = false;
		playlistExpandable = false;
		pendingAutoStart = false;

		layoutManager = null;

		audioService = null;
		audioServiceReceiver = null;
		setRingtoneReceiver = null;
		playlistManagerReceiver = null;

		cacheService = null;
		cacheSyncTask = null;
		blinkVisible = false;

		playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is expected to be a ServiceBinder whose weak-style serviceReference
				// points at the AudioService; the cast fails for any other binder.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;

				updateSeekBar();

				// A paused service is shown by blinking the elapsed time, as the Paused broadcast
				// would do.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}

				// Reconciles playlists: a service with no or an empty playlist takes this one, a
				// service already holding the same playlist supplies its own copy, and a service
				// playing a different playlist is left alone.
				if ((playlist != null) && (audioService != null)) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.getCount() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.skipCount = 0;
						audioService.setPreserveState(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						// Keep the service's copy so the shuffle order stays the same
						playlist = servicePlaylist;
						audioService.skipCount = 0;
						audioService.setPreserveState(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// Auto start only runs here when a playlist already exists; otherwise
					// refreshPlaylistView handles it after the playlist arrives.
					if (pendingAutoStart) {
						playTrackAt(0);
						pendingAutoStart = false;
					}
				}

				updateIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps its old reference until onDestroy.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				// Each activity uses its own cache file, named from the class, e.g.
				// "Audio296518_cache.dat".
				cacheService.switchCacheFile("Audio296518_" + "cache.dat");
				// A fresh sync runs on every cache connection; the activity field is set before
				// execute because doInBackground reads the playlist and services through it.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio296518.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				pendingLoader = null;
			}
		};

		blinker = new Blinker(new Runnable() {
			@Override
			public final void run() {
				// Toggles the elapsed time display while playback is paused
				if (currentTimeView != null) {
					// Shows when the flag is set and then flips it, so consecutive ticks alternate
					// visible and invisible.
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});

		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				// Runs on the seek bar's thread through postDelayed; a position of -1 counts as
				// unknown and the label falls back to 0:00.
				if (audioService != null) {
					if (seekBar != null) {
						int pos = audioService.getCurrentPosition();
						if (pos != -1) {
							seekBar.setProgress(pos);
							setCurrentTimeText(TimeFormatter.format(pos));
						} else {
							seekBar.setProgress(pos);
							setCurrentTimeText("0:00");
						}

						// The loop only reschedules while playing, so pausing or stopping ends it;
						// updateSeekBar starts it again.
						if (audioService.isPlaying()) {
							// Repeat every second
							seekBar.postDelayed(this, 1000);
						}
					}
				}
			}
		};
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio296518_activity_title);
	}

	/**
	 * Lowercases the activity type and adds a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activities come from a resource array rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The "material" argument is passed through to the shared checker unchanged.
		return parentChecker.isReachable(this, "material");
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Stores track info dialog state, any pending fetch, refresh item state, expandability and the
	 * status text so onCreate can rebuild the screen after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			// Track info is still being fetched
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// The key spelled "LastBad7Html" must match the one read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			// The scroll offset is read from the live dialog at save time, since trackInfoScrollY
			// is otherwise only set when track info is shown.
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Both refresh flags are saved because the menu is rebuilt after recreation and needs them
		// in onCreateOptionsMenu.
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio296518_activity_title);

		// With NO_ID the inflated view keeps the id from its own layout instead of taking the
		// stub's; if nothing is inflated the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) stub.setVisibility(View.GONE);
		}

		// Play and pause are looked up only when not cached, the same lazy pattern used by
		// updatePlayPauseButtons.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// The recycler view is required by the layout; it is used without a null check here and in
		// many later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) accentColor = AppInfo.getId(this);

		boolean restoring = false;
		boolean pending = false;
		// Restoring only rebuilds fields; the playlist itself is never saved in the bundle and is
		// always loaded or built again below.
		if (savedInstanceState != null) {
			restoring = true;

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			pending = (pendingTrackItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is shown at once so the title does not go blank until the
			// service reports again.
			if (statusText != null) setTrackTitleText(statusText);

			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoStart = false;

		// When the manager is idle: an expandable playlist is loaded from its saved file; a plain
		// one is built synchronously from the resource arrays.
		if (!Audio296518_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio296518_track_types, R.array.Audio296518_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Saved playlists older than a day are reloaded, unless track info is being shown
				long maxAgeMillis = 86400000;
				// A maximum age of 0 is passed while the info dialog is showing or a fetch is
				// pending; otherwise 86400000 ms is sent with the load request.
				if (showingTrackInfo) maxAgeMillis = 0;
				if (pending) maxAgeMillis = 0;
				loadPlaylist(maxAgeMillis);
			} else {
				// Build the playlist straight from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same path string is given to the expander in expandPlaylist.
				expander.path = "Audio296518/playlist_778781_674900_296518";
				// addTracks returns the expander that carries on, so its result replaces the local
				// reference before the modes are set.
				expander = expander.addTracks(this, R.array.Audio296518_track_files, R.array.Audio296518_track_titles, R.array.Audio296518_track_descriptions, R.array.Audio296518_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = this.getClass().getName();

				// The synchronously built playlist is shown immediately; no manager broadcast
				// follows in this branch.
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// With the manager already busy no second request is sent; on a fresh start the flags
			// are recomputed, and a running expansion shows the refresh item.
			if (!restoring) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio296518_track_types, R.array.Audio296518_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio296518_PlaylistManager.isExpanding(this)) showRefreshItem();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = mgr.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// Use the theme's toolbar colors until the toolbar swatch is ready
		applyToolbarColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share becomes an always-visible toolbar action with its own icon, or is removed
		// entirely.
		if (shareAsAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item reference is kept so showRefreshItem and hideRefreshItem can expand and
		// collapse it; a request made before the menu existed is replayed now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the base class overload that takes the inflater; the false flag is passed through
		// unchanged.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Saves the list scroll position, playback state and current track into the activity
		// preferences that refreshPlaylistView reads back.
		super.onPause();

		// Remember the scroll position
		savePlaybackState();

		retainedInstance = false;
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and drops the service reference; unbinding itself already
		// happened in onStop.
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Always answers with a toast; no scrolling to the current track takes place.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before asking the manager to expand, so the list
				// returns there when the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Menu choices pass no message, so setRepeatMode shows no toast for them.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				// Builds the text from the service when it is prepared, else from the local
				// current item, else from the app name; e.g. a prepared track titled "Intro" on a
				// shareable stream gives the listening_to text for "Intro", a space and the stream
				// uri.
				String toShare = "";

				if ((audioService != null) && (audioService.isPrepared())) {
					String trackTitle = audioService.getNowPlayingText();
					// The service's no_track placeholder is not worth sharing, so it is skipped
					// like an empty title.
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
						toShare = getString(R.string.listening_to, trackTitle);
					}

					// Streams also share their address
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isShareable())) {
						if (toShare.length() > 0) toShare = toShare + " ";
						toShare = toShare + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					toShare = nowPlayingText(playlist.getCurrentItem());
				}

				if (toShare.length() == 0) {
					toShare = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, toShare);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle items leave handled false, so the base class also receives them after
			// the mode has changed.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				// Stop goes through startService with the service's own stop action rather than a
				// direct call.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section below shows its heading, rule and text together when the value is
		// non-empty, and hides all three otherwise.
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to the track_has_no_title string rather than
					// hiding the title.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) artistHeader.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) albumHeader.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) yearHeader.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its
						// content; scrolling earlier would be clamped to the empty height.
						ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (v != null) {
							final ScrollView scrollView = v;
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// The item is read once into a final local, since the callbacks below may clear the
			// field.
			final AudioItem item = pendingTrackItem;

			if (item != null) {
				// Live streams use MetadataFetchTask unless the uri matches lastBadHtml, in which
				// case the basic info is shown with TrackInfo2.empty() and no fetch.
				if (item.mediaType.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackItem = item;

						MetadataFetchTask task = new MetadataFetchTask(new Audio296518_StreamInfoListener(this, item));

						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// Show the basic info only
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = item;

					Audio296518_TrackInfoListener infoTaskCallback = new Audio296518_TrackInfoListener(this, item);

					// Assets are opened from the playlist folder when it is set; e.g. folder
					// "music" and asset "a.mp3" open "music/a.mp3", while a null or empty folder
					// opens "a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoTaskCallback);
						infoTask = task;

						try {
							String asset = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + asset : asset;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						// Anything that is neither a stream nor an asset is treated as a remote
						// file and fetched by uri.
						RemoteInfoTask task = new RemoteInfoTask(infoTaskCallback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog and
				// onSaveInstanceState look up its children later.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								// Both closing paths clear showingTrackInfo so a later save does
								// not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				// Progress while the track info is fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog, so the next
				// showDialog(3) creates a fresh one; nothing happens when no fetch is recorded.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle and repeat modes
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleSubMenu = shuffle.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				int id;
				// Any shuffle mode other than SEQUENTIAL checks the "on" item.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}

				MenuItem item = shuffleSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatSubMenu = repeat.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				int id;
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
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = repeatSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio296518_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// A bind is requested only when neither bound nor already requested; the PLAYER_TYPE extra
		// is always 0 here, independent of playerType.
		if ((!serviceBound) && (!serviceStarted)) {
			serviceStarted = true;
			Intent intent = new Intent("com.lantevel.ilir7band.audio.action.START", (Uri) null, this, AudioService.class);
			intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.lantevel.ilir7band.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR all
		// reach one receiver, which sorts them by action.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.broadcast.STATE_CHANGED");
			filter.addAction("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lantevel.ilir7band.broadcast.POSITION_CHANGED");
			filter.addAction("com.lantevel.ilir7band.broadcast.TRACK_CHANGED");
			filter.addAction("com.lantevel.ilir7band.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lantevel.ilir7band.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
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

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.Audio296518.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lantevel.ilir7band.Audio296518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lantevel.ilir7band.Audio296518.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lantevel.ilir7band.Audio296518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lantevel.ilir7band.Audio296518.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The service is usually not connected yet, so this disables the seek bar until
		// onServiceConnected calls updateSeekBar again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding, which
		// would write it anyway.
		if (playlistExpandable) {
			if (!Audio296518_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceStarted is cleared with serviceBound so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so updateSeekBar and setTrackTitleText look them up afresh,
		// and a null title view makes updateSeekBar refresh the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor) {
		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(toolbarColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the Write Settings screen
		if (requestCode == 50) {
			// When write access was granted and a ringtone request is still pending, the flow
			// continues with the storage permission; otherwise the pending request is dropped.
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that hasTelephony accepts.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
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

	private void playTrackAt(int index) {
		// The index is stored on the local playlist even when nothing can be played; the item
		// comes from the adapter, and playback needs both the item and a service reference.
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.skipCount = 0;
			audioService.setPreserveState(false);
			// Playback is started through startService with the track index, after the service has
			// been given this playlist with skipCount reset and preserve state off.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar fetch the new now-playing text.
			trackTitleView = null;

			// When not bound the same play intent is used to bind, and onServiceConnected then
			// refreshes the seek bar.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void savePlaylist() {
		// The playlist is handed over through the manager's static current playlist before the
		// service starts, since the intent carries only the file name.
		Intent intent = new Intent("com.lantevel.ilir7band.Audio296518.PlaylistManager.action.SAVE", null, this, Audio296518_PlaylistManager.class);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296518_playlist.json");
		Audio296518_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call; it stays disabled unless the service holds this
		// playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService == null) || (!isPlayingThisPlaylist())) {
				// Nothing of this playlist is playing
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				// Max and labels come from the service's duration and position, with -1 shown as
				// 0:00; an unprepared player just resets progress to 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int progressTime = audioService.getCurrentPosition();
					if (progressTime != -1) {
						seekBar.setProgress(progressTime);
						setCurrentTimeText(TimeFormatter.format(progressTime));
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

					// The per-second progress loop starts only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Lets the user drag to a new position
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service holds this
						// playlist; the time label follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Finishes by matching the play and pause buttons to the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Despite the name, this only checks that the service holds the same playlist, whether or not
	 * it is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean isPlayingThisPlaylist) {
		// The argument is combined with the playlist check, so Pause shows only when both hold;
		// e.g. true while the service holds another playlist still shows Play.
		boolean isPlaying = isPlayingThisPlaylist && isPlayingThisPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stopping forces the time label visible so it cannot stay hidden after an odd tick.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		// Resets progress and label, looking up the seek bar if onStop cleared it.
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void updateIndicators() {
		// Both indicators are drawn from the persisted modes.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private boolean isCached(String url) {
		// A track counts as cached only when the cache service is bound, the url is non-empty and
		// the file at the service's path exists on disk.
		return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getFilePath(url)).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track downloaded for playing is played once it is in the cache. Every broadcast
			// redraws the list, which shows each track's cache state.
			String action = intent.getAction();
			if (("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
					&& intent.getBooleanExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false) && playlist != null) {
				// The FROM_URI extra is mapped back to its position in this playlist before
				// playing.
				playTrackAt(playlist.indexOf(intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI")));
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores everything unless the service holds this playlist, then updates the controls for
		 * state, position, now-playing text or error.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// Broadcasts about another playlist are ignored
			} else if ("com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant; valueOf throws for a null or
				// unknown name.
				String playbackStateName = intent.getStringExtra("com.lantevel.ilir7band.extra.STATE");
				intent.getIntExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
					// Preparing shows Pause early and resets the time, so the controls reflect the
					// start before the player reports Playing.
					case Preparing: {
						if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is blanked when stopped unless it already shows the no_track
						// placeholder.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitleText("");
						}
						break;
					}
					case Playing: {
						// Playing runs updateSeekBar, which sets the duration and restarts the
						// progress loop.
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}

				// Every state change redraws the list, whose rows show each track's playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.lantevel.ilir7band.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra counts as position 0.
					int progressTime = intent.getIntExtra("com.lantevel.ilir7band.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progressTime);
					setCurrentTimeText(TimeFormatter.format(progressTime));
				}
			} else if ("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string; while stopped, a real text is blanked
				// unless the title already shows no_track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					// Blank the text while stopped
					nowPlayingText = "";
				}

				setTrackTitleText(nowPlayingText);
			} else if (!"com.lantevel.ilir7band.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lantevel.ilir7band.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE");
				if (error != null) setTrackTitleText(error);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lantevel.ilir7band.Audio296518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service is given the new playlist only when it exists and holds none or the
				// same playlist; this is decided before the local playlist is replaced.
				boolean setService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
					setService = false;
				}

				// Keep the modes the user selected
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio296518_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);

					refreshPlaylistView();

					updateIndicators();

					// A loaded playlist is written back at once, which renews the saved file.
					savePlaylist();

					if (setService) {
						audioService.setPlaylist(playlist);
						audioService.skipCount = 0;
					}

					updateSeekBar();
					if ((audioService != null) && (isPlayingThisPlaylist())
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.lantevel.ilir7band.Audio296518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was saved, so the playlist is built by expansion instead.
				expandPlaylist();
			} else if ("com.lantevel.ilir7band.Audio296518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean setService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
					setService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio296518_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);

					refreshPlaylistView();

					updateIndicators();

					// No save follows here because expandPlaylist asks the manager to save after
					// expanding.
					if (setService) {
						audioService.setPlaylist(playlist);
						audioService.skipCount = 0;
					}
				}

				hideRefreshItem();
			} else if (!"com.lantevel.ilir7band.Audio296518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lantevel.ilir7band.Audio296518.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				// changes the screen.
				String status = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus status_ = PlaylistStatus.valueOf(status);
					switch (status_) {
						case ERROR_EXPANDING: {
							hideRefreshItem();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes
		// the receiver expand instead.
		Intent intent = new Intent("com.lantevel.ilir7band.Audio296518.PlaylistManager.action.LOAD", null, this, Audio296518_PlaylistManager.class);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296518_playlist.json");
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		// Uses the application context, so the request does not hold this activity.
		Intent intent = new Intent("com.lantevel.ilir7band.Audio296518.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio296518_PlaylistManager.class);

		// The expander gets no tracks here; it only seeds the manager's current playlist with
		// path, modes and class name, and the resource ids below let the manager add the tracks.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio296518/playlist_778781_674900_296518";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio296518_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296518_track_files);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296518_track_titles);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296518_track_descriptions);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296518_track_types);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296518_playlist.json");
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The refresh item shows progress until the manager reports PLAYLIST_EXPANDED or
		// ERROR_EXPANDING.
		showRefreshItem();
	}

	private void refreshPlaylistView() {
		// The adapter is created on first use and afterwards only given the new playlist, so
		// scroll state and listeners stay attached.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296518));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls back to the first fully visible row saved by savePlaybackState,
				// defaulting to the top.
				int savedListIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedListIndex);
				}
			}

			if (pendingAutoStart && (playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto start plays track 0 when the service is stopped, or paused on a different
				// playlist; the flag is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				pendingAutoStart = false;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF shows the plain icon in the inactive tint, ONE_TRACK the single-track icon and
		// ALL_TRACKS the plain icon, both in the active tint.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps whatever drawable is set and only changes the tint.
				case SHUFFLE:
					button.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The preference wins; since getString falls back to SEQUENTIAL's name, the playlist and
		// service fallbacks apply only when no preferences object is returned. A stored name that
		// is not a constant makes valueOf throw.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup as getShuffleMode with REPEAT_MODE and OFF as default.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		// Aligns a newly loaded playlist with what the service is playing, then gives it to the
		// service; when the service plays a different playlist it returns early and the service
		// keeps its own.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				// The comparison is against the current local playlist, which the receivers have
				// already replaced with the loaded one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A different playlist is playing
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					// Find the track the service is on in the loaded playlist
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that is not valid for the loaded playlist leaves its current track
					// unchanged.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so savePlaybackState writes the right state
				// later.
				loadedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.skipCount = 0;
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service, the local playlist and the indicator, then commits it
		// synchronously so getRepeatMode reads the new value at once.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local playlist is reshuffled each time SHUFFLE is chosen.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service playlist is reshuffled only when hasSameShuffle reports it differs from
			// the local one, so a shared order is not shuffled twice.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameShuffle(playlist)))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void savePlaybackState() {
		// Remember the scroll position and the current track
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) firstPosition = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstPosition);

					// Track and state are written only when a playlist exists, and the playlist's
					// playbackState must be set, since its name is stored.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void showRefreshItem() {
		// Expands the refresh item's action view when the menu exists; otherwise the request is
		// parked in refreshProgressPending.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshProgressPending = false;
		} else {
			// Shown once the menu has been created
			refreshProgressPending = true;
		}
	}

	void hideRefreshItem() {
		// The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu
		// does not expand it.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshProgressPending = false;
	}

	private void requestStoragePermission(int requestId, int trackIndex) {
		// Records the request first, because the rationale dialog and onRequestPermissionsResult
		// both read it back from the fields.
		pendingRequestCode = requestId;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// With a rationale required, the dialog's OK asks for the permission with the stored
			// code, while Cancel or dismissing drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio296518.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
			}
		} else {
			// With the permission already held, the request is carried out now and cleared; codes
			// other than 1 to 3 do nothing.
			switch (requestId) {
				case 1:
					setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setRingtoneFromPlaylist(int trackIndex, int type) {
		// Needs mounted external storage, a playlist, a valid index and a non-stream track; the
		// ringtone type also needs telephony, and each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.mediaType.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService gets the item, the playlist folder and the type; its
						// reply arrives at SetRingtoneReceiver.
						Intent service = new Intent(this, SetRingtoneService.class);
						service.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						service.putExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE", type);
						startService(service);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String alert = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
			Toast.makeText(this, alert, Toast.LENGTH_LONG).show();
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private String nowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" from the parts present and appends the uri for
		// shareable items; e.g. title "Intro", artist "Band", album "Live" gives "Intro (Band,
		// Live)". Without a title the uri alone is used, and the result is wrapped in the
		// listening_to string.
		String nowPlayingText = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				nowPlayingText = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) nowPlayingText += ", " + album;
						if (hasYear) nowPlayingText += ", " + year;
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) nowPlayingText += ", " + year;
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				if (item.isShareable()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				nowPlayingText = item.uri;
			}
		}

		String result = getString(R.string.listening_to, nowPlayingText);
		return (result);
	}

	private void applyToolbarColors(int toolbarColor) {
		// -1 means the colors come from the toolbar theme
		if (toolbarColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				colorOn = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			this.colorOn = toolbarColor;
		}
		// The inactive color starts equal to the active one and is replaced by the theme's
		// secondary color when a toolbar theme exists.
		this.colorOff = colorOn;

		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) colorOff = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), colorOn);

		ImageView imageView;
		// Play, pause, prev, next, the title and both time labels take the active color; the
		// shuffle and repeat indicators the inactive one until updateIndicators tints them by
		// mode.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(colorOn);
		}
		TextView times = (TextView) findViewById(R.id.time_current);
		if (times != null) {
			times.setTextColor(colorOn);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
		}
		times = (TextView) findViewById(R.id.time_total);
		if (times != null) {
			times.setTextColor(colorOn);
		}
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; only a phone type of NONE
		// returns false.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void setTrackTitleText(String text) {
		// statusText is updated even when the view is missing, so the text survives recreation.
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.skipCount = 0;

					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", index);
					intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);

					startService(intent);

					getAnalyticsEventName();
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
				// Prev and next drive the service only when it holds this playlist; otherwise they
				// just move the selection in the local playlist and redraw the list.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Only move the selection in this playlist
					playlist.movePrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Only move the selection in this playlist
					playlist.moveNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast each time.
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
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled;

		final int index = menuItem.getItemId();

		if (index != -1) {
			switch (menuItem.getGroupId()) {
				case 1: {
					// Set as ringtone
					if (ringtoneEnabled) {
						// Ringtone changes first need write access to system settings, then the
						// storage permission; each step can open its own dialog before the sound
						// is set.
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2: {
					// Set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3: {
					// Set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				case 4: {
					// Share track
					if (shareEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								// The share text comes from nowPlayingText; the app name fallback
								// covers an empty result.
								String message_ = nowPlayingText(item);
								if (message_.length() == 0) {
									message_ = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message_);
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
				}
				case 6: {
					// Track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							item.mediaType.isLiveStream();
							// The item is stored before showDialog(3), because onPrepareDialog
							// starts the fetch from pendingTrackItem.
							pendingTrackItem = item;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					// Download and play
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						// Live streams and items that are not cacheable are never downloaded.
						if ((item != null) && item.isCacheable() && !item.mediaType.isLiveStream()) {
							if (cacheService != null) {
								// The bound service is called directly; otherwise a DOWNLOAD
								// intent with AUTOPLAY true is sent, and the DOWNLOADED or
								// ALREADY_IN_CACHE broadcast then plays the track.
								cacheService.download(item.uri, false, true);
							} else {
								Intent cacheIntent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12: {
					// Download
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if ((item != null) && item.isCacheable() && !item.mediaType.isLiveStream()) {
							if (cacheService != null) {
								// Same download call as group 11 with the last argument false.
								cacheService.download(item.uri, false, false);
							} else {
								Intent cacheIntent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancel download
					if ((playlist != null) && (cacheService != null)) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
				// Groups 14 and 15 both play the chosen track.
				case 14: {
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause the track if it is the current one
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(index)) {
						audioService.skipCount = 0;
						audioService.setPreserveState(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					// Stop the track if it is the current one
					if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(index)) {
						audioService.skipCount = 0;
						audioService.setPreserveState(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: {
					// Reset the saved progress
					if ((audioService != null) && (playlist != null)) {
						boolean modified;
						// The current track is also rewound on the player; any track's saved
						// progress in the cache is set to 0 when the cache service is bound, and
						// the list is redrawn only if something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.skipCount = 0;
							audioService.setPreserveState(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(index), 0);
							}
							modified = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
							modified = true;
						} else {
							modified = false;
						}

						if (modified) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19: {
					// Delete the downloaded file
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// Deletes through the bound cache service, or through a DELETE intent
							// when unbound.
							if (cacheService != null) {
								cacheService.deleteCachedFile(item.uri);
							} else {
								Intent cacheIntent = new Intent("com.lantevel.ilir7band.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", item.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return (handled);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Remember the request until Write Settings has been granted
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen that grants write-settings access for this
						// package.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lantevel.ilir7band"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Below Android M no runtime check exists, so writing settings is treated as allowed.
		return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this)));
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One toast is reused, so quick repeated taps replace its text instead of queuing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		// Only the three ringtone types have a label; any other type throws.
		String label;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}

	private boolean hasNewHtml(String url) {
		// A null uri never counts as new.
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	/**
	 * Reconciles the cache service's per-url records with the playlist and player in the
	 * background, returning whether anything changed so the list is redrawn on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; all playlist and service access goes through
		 * it.
		 */
		Audio296518 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean deleteUnused = CacheSettings.isFileCheckEnabled();
				boolean downloadQueuedMode = CacheSettings.isQueueDownloadEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist_ = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside this playlist AudioItem.empty() stands in for the current item,
					// which the per-item comparisons use.
					AudioItem current = samePlaylist_ ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.playlist.getCount();
					modified = false;

					// isCancelled is checked every pass, so onStop's cancel ends the loop early.
					for (int i = 0; (i < length) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isAudioState_ = item.isSameAs(current);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Clear the done flag unless the cached file is confirmed to exist
								if (cacheItem.done && !(deleteUnused && activity.isCached(url))) {
									activity.cacheService.setDone(url, false);
									modified = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;

								// In queued mode, queued entries are started here, skipping items
								// that are not cacheable or are streams.
								if (downloadQueuedMode && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.mediaType.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& (!samePlaylist_ || !isAudioState_)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped player leaves its status as is.
							if (samePlaylist_ && isAudioState_) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a player only the done flags are checked.
					int length = activity.playlist.getCount();
					modified = false;

					for (int i = 0; (i < length) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).done
									&& !(deleteUnused && activity.isCached(url))) {
								activity.cacheService.setDone(url, false);
								modified = true;
							}
						}
					}
				}
			} else {
				modified = false;
			}

			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			if ((!isCancelled()) && (modified) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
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
	 * Called with the fetch result; clears the fetch state right away, then on the main thread
	 * removes the progress dialog, fills the info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		infoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					// Statistics extend the title with the current song and fill the status block;
					// e.g. online 0 gives the offline string followed by listener counts and
					// bitrate, one per line.
					if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
						// Live stream with server statistics
						String line = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + line + line + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = ((trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + line +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + line +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + line +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blank from here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A new dialog starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					hasNewHtml(item.uri);
				}
			});
		}
	}
}
