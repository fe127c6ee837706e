/*
 * An Android screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService. It also uses a bound AudioCacheService for downloads and a PlaylistManager service
 * that loads, expands and saves the playlist in the background. If the track arrays can be
 * expanded, the playlist arrives through PlaylistManagerReceiver after a LOAD or EXPAND request;
 * otherwise onCreate builds it directly from the resource arrays. onStart binds both services and
 * registers four broadcast receivers, and onStop undoes all of that and saves state, so fields
 * such as audioService and seekBar are only live between the two. Shuffle and repeat modes live in
 * shared preferences and are copied onto the local playlist and the service's playlist. Track info
 * is fetched behind progress dialog 3 and shown in dialog 2, and setting a ringtone first passes
 * through a write-settings check and then a storage-permission check.
 */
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Implements the click listener for the transport buttons and the two PlaylistAdapter callbacks,
 * so the adapter sends row taps and context-menu creation back into this activity.
 */
public class Audio296516 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * File name passed to every LOAD, SAVE and EXPAND request, so the manager reads and writes the
	 * same saved playlist for this screen.
	 */
	private static final String PLAYLIST_FILENAME = "Audio296516_playlist.json";
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	/**
	 * Holds -1 until onCreate fills it from AppInfo.getId; the share actions pass it to
	 * AppInfo.getName when they have no track text.
	 */
	int appNameIndex = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private int toolbarColor;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private Playlist.PlaylistLoader pendingCacheJob;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView, saved in onSaveInstanceState and reapplied
	 * by onPrepareDialog so a rotated dialog reopens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in info dialog 2. showTrackInfo fills these fields and onPrepareDialog renders
	 * them; a null or empty field hides its whole section. They are also kept in the saved-state
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private MenuItem refreshMenuItem;
	/**
	 * True while info dialog 2 is open; its OK button and cancel listener set it back to false,
	 * and onCreate reloads the playlist at once when it is restored as true.
	 */
	boolean showingTrackInfo;
	/**
	 * Volatile because more than one thread may touch it. When a live stream's URI equals this
	 * value, onPrepareDialog skips the metadata fetch and shows empty stream info.
	 */
	volatile String lastBad7Html;
	/**
	 * Item whose info progress dialog 3 is fetching. It goes into the bundle under
	 * "GettingTrackInfo" so the fetch can restart after recreation, and it is cleared when the
	 * fetch ends or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) waiting for permissions to be granted; -1
	 * means nothing is pending. It also serves as the storage permission request code.
	 */
	private int pendingRingtoneType;
	/**
	 * Playlist position of the track waiting to become a sound, paired with pendingRingtoneType;
	 * -1 means none.
	 */
	private int pendingTrackIndex;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text written to the title view. It is saved across recreation, and the Stopped and
	 * now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * When true, the first chance to play (service connect or adapter setup) starts track 0.
	 * onCreate always resets it to false.
	 */
	private boolean pendingAutoScroll;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh progress should show but the menu item did not exist yet;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshSpinning;
	private SeekBar seekBar;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private PlayerType streamMode;
	private Toast toast;
	private int primaryColor;
	private int secondaryColor;
	/**
	 * serviceBound is set by the connection callback. serviceBinding marks a bind request in
	 * flight, so onStart does not bind twice while waiting.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Feature switches that decide which entries the track context menu offers and whether their
	 * handlers act.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean showShareAction;
	private boolean blinkState;
	/**
	 * Created in the constructor, which runs on the main thread, so runnables posted here run on
	 * the UI thread.
	 */
	private final Handler uiHandler;
	/**
	 * Blinker wrapping the runnable below; it is started when playback pauses and stopped when
	 * playback prepares, plays or stops.
	 */
	private Blinker blinkHelper;
	/**
	 * Self-rescheduling runnable that moves the seek bar once per second while the service is
	 * playing.
	 */
	private Runnable progressUpdater;
	/**
	 * Screen rotation recorded in onCreate; -1 until the display is read.
	 */
	private int displayRotation;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;

	/**
	 * Sets the -1 "nothing pending" markers and the default feature switches, and builds the two
	 * service connections and the timers. primaryColor and secondaryColor are replaced by
	 * applyThemeColors, which onCreate calls.
	 */
	public Audio296516() {
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
		this.streamMode = PlayerType.STREAM;
		this.toast = null;
		this.primaryColor = -536870913;
		this.secondaryColor = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneEnabled = true;
		this.notificationEnabled = true;
		this.alarmEnabled = true;
		this.shareEnabled = true;
		this.showShareAction = true;
		this.blinkState = false;
		this.uiHandler = new Handler();
		this.displayRotation = -1;
		// On connect this takes the service instance from the binder's reference and reconciles
		// playlists. If the service has no playlist or an empty one, it gets ours. If it already
		// holds the same playlist, we adopt the service's object so both sides share one current
		// index. A different playlist in the service is left alone.
		this.playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;
				// Refreshes the seek bar, times and play/pause buttons now that the service is
				// available.
				updateSeekBarState();
				// Resumes the paused blink when the screen returns to a track that was left
				// paused.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
				if (playlist != null && audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
						audioService.setPlaylist(playlist);
						audioService.skipCount = 0;
						audioService.setPreserveState(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						// Uses the service's instance from here on and points the adapter at it,
						// so row highlights follow the service's current track.
						playlist = servicePlaylist;
						audioService.skipCount = 0;
						audioService.setPreserveState(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// Starts the first track once, then clears the flag so a later reconnect does
					// not restart playback.
					if (pendingAutoScroll) {
						playTrack(0);
						pendingAutoScroll = false;
					}
				}
				// Icons follow the stored preferences, which may differ from what the service was
				// using.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Only the flag changes. audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};
		// On connect this points the cache at this screen's cache file and starts a CacheSyncTask
		// to bring cache entries in line with the playlist and the player's state.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				cacheService.switchCacheFile("Audio296516_cache.dat");
				// A new task each time because an AsyncTask can only be executed once. onStop
				// cancels it.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio296516.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				cacheBound = false;
				// Drops any queued cache work that relied on the now-lost binding.
				pendingCacheJob = null;
			}
		};
		// Toggles the current time label on and off while playback is paused.
		this.blinkHelper = new Blinker(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkState) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					// Flips after each tick, so the label alternates between visible and invisible
					// at the Blinker's pace.
					blinkState = !blinkState;
				}
			}
		});
		// Reads the service position, shows it on the seek bar and label, and posts itself again
		// after 1000 ms only while isPlaying is true. A pause or stop therefore ends the loop
		// without explicit cancellation.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null && seekBar != null) {
					final int position = audioService.getCurrentPosition();
					// -1 means the service has no position yet; the label then shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting on the seek bar ties the callback to that view.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for an item. With a title, the non-empty parts among artist, album and
	 * year follow in parentheses, separated by commas. For example, title "Song", artist "A", no
	 * album and year "1999" gives "Song (A, 1999)". A shareable item then gets a space and its URI
	 * appended. Without a title the URI alone is used, or "" if it is empty too. A null item also
	 * gives "". The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String text;
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title == null || title.length() <= 0) {
				final String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				} else {
					text = "";
				}
			} else {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				text = title;
				// The parentheses appear only if at least one of artist, album or year is present,
				// so a bare title stays unadorned.
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						final String withArtist = text + artist;
						if (hasAlbum) {
							text = withArtist + ", " + album;
						} else {
							text = withArtist;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					text += ")";
				}
				// Only shareable items expose their URI in the text.
				if (audioItem.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			}
		} else {
			text = "";
		}
		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Second step of setting a sound. It stores the pending request, then checks
	 * WRITE_EXTERNAL_STORAGE (0 is PERMISSION_GRANTED). If the permission is missing, it either
	 * shows an explanation dialog first or asks the system directly, using the menu group as the
	 * request code. If the permission is granted, it sets the sound right away and clears the
	 * pending values.
	 */
	private void requestSoundPermission(final int pendingRingtoneType, final int pendingTrackIndex) {
		this.pendingRingtoneType = pendingRingtoneType;
		this.pendingTrackIndex = pendingTrackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
						// -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Both
						// buttons share this listener through showPermissionDialog.
						case -2: {
							Audio296516.this.pendingRingtoneType = -1;
							Audio296516.this.pendingTrackIndex = -1;
							break;
						}
						case -1: {
							// Reads the field rather than the parameter. The answer arrives in
							// onRequestPermissionsResult, which uses the same code to pick the
							// sound type.
							ActivityCompat.requestPermissions(Audio296516.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio296516.this.pendingRingtoneType);
							break;
						}
						default: {
							Audio296516.this.pendingRingtoneType = -1;
							Audio296516.this.pendingTrackIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio296516.this.pendingRingtoneType = -1;
						Audio296516.this.pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
			}
		} else {
			// Maps the menu group to the sound type that getSoundTypeName understands: 1 to 1
			// (ringtone), 2 to 2 (notification), 3 to 4 (alarm). Any other value does nothing.
			switch (pendingRingtoneType) {
			case 1: {
				this.setTrackAsSound(pendingTrackIndex, 1);
				break;
			}
			case 2: {
				this.setTrackAsSound(pendingTrackIndex, 2);
				break;
			}
			case 3: {
				this.setTrackAsSound(pendingTrackIndex, 4);
				break;
			}
			}
			// Cleared after the attempt so a later settings result cannot repeat it.
			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio296516_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. maxAgeMillis is the maximum age in
	 * milliseconds: 86400000 is one day, and 0 makes any saved copy too old.
	 */
	private void loadPlaylistIfStale(final long maxAgeMillis) {
		final Intent intent = new Intent("com.lantevel.ilir7band.Audio296516.PlaylistManager.action.LOAD", null, this, Audio296516_PlaylistManager.class);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Row taps arrive here with the adapter position; negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(final int position) {
		if (position >= 0) {
			this.playTrack(position);
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// 50 is the request code used by requestWriteSettingsPermission. On return from the system
		// settings screen the permission is checked again. If it is granted and a request is
		// pending, the flow continues to the storage-permission step; otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
					this.requestSoundPermission(this.pendingRingtoneType, this.pendingTrackIndex);
				}
			} else {
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play always hands this screen's playlist to the service, even if it was
					// playing another one, and resumes at the playlist's current index (0 when
					// there is no playlist).
					this.audioService.setPlaylist(this.playlist);
					this.audioService.skipCount = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}
					intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing another playlist, or none, prev and next only move
				// the local selection and redraw the rows, without starting playback.
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.movePrevious();
					final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.moveNext(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE. The mode is read from preferences, so
				// the toggle follows the last value saved.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
				// for each new mode.
				switch (this.getRepeatMode()) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				// An item adds a track-info entry under its title; a null item gets only the
				// generic header.
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone needs a phone, so this entry is offered only on devices with telephony.
			if (this.ringtoneEnabled && this.hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Remote files can be downloaded into the cache and deleted from it.
			if (item != null && item.isCacheable()) {
				contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
				contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
			case 1: {
				// Each sound group checks write-settings first. If the check fails, it asks for
				// that and resumes through onActivityResult; if it passes, it goes straight to the
				// storage-permission step.
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.requestSoundPermission(1, itemId);
						break;
					}
					this.requestWriteSettingsPermission(1, itemId);
				}
				break;
			}
			case 2: {
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.requestSoundPermission(2, itemId);
						break;
					}
					this.requestWriteSettingsPermission(2, itemId);
				}
				break;
			}
			case 3: {
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.requestSoundPermission(3, itemId);
						break;
					}
					this.requestWriteSettingsPermission(3, itemId);
				}
				break;
			}
			case 4: {
				if (this.shareEnabled) {
					Intent intent;
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							String shareText = this.buildNowPlayingText(item);
							// If the built text is empty, the app name is used instead.
							if (shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameIndex));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						item.mediaType.isLiveStream();
						this.pendingTrackInfoItem = item;
						// Stores the item and opens progress dialog 3. onPrepareDialog then starts
						// the fetch that suits the item type.
						this.showDialog(3);
					}
				}
				break;
			}
			case 11: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					// Download-and-play applies only to cacheable, non-live items.
					if (item != null && item.isCacheable() && !item.mediaType.isLiveStream()) {
						// Bound service: call it directly. Otherwise an intent starts the cache
						// service; its AUTOPLAY extra makes AudioCacheServiceReceiver play the
						// track once the service reports it downloaded or already cached.
						if (this.cacheService != null) {
							this.cacheService.download(item.uri, false, true);
						} else {
							final Intent downloadIntent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", true);
							this.startService(downloadIntent);
						}
						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.mediaType.isLiveStream()) {
						if (this.cacheService != null) {
							// Same as group 11 but without autoplay, so the track is only stored.
							this.cacheService.download(item.uri, false, false);
							break;
						}
						final Intent downloadIntent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (this.playlist != null && this.cacheService != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14: {
				this.playTrack(itemId);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				this.playTrack(itemId);
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause and stop act only when this row is the current track of the playlist the
				// service is playing.
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
					this.audioService.skipCount = 0;
					this.audioService.setPreserveState(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
					this.audioService.skipCount = 0;
					this.audioService.setPreserveState(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			case 18: {
				// Restart: for the playing track the service seeks to 0, and the cached progress
				// for the URI is reset to 0 either way. The list is redrawn only if something
				// changed.
				if (this.audioService != null && this.playlist != null) {
					boolean refresh;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
						this.audioService.skipCount = 0;
						this.audioService.setPreserveState(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
						}
						refresh = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
						refresh = true;
					} else {
						refresh = false;
					}
					if (refresh) {
						final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(item.uri);
							break;
						}
						final Intent deleteIntent = new Intent("com.lantevel.ilir7band.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", item.uri);
						this.startService(deleteIntent);
					}
				}
				break;
			}
			// Unknown groups return super's answer directly and skip the handled=true below.
			default: {
				return super.onContextItemSelected(menuItem);
			}
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}
	

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.setToolbarTitle(R.string.Audio296516_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its own layout file.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Cached buttons are reused if already found; updateControlVisibility uses the same lazy
		// lookup.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		// Only looked up once per instance.
		if (this.appNameIndex == -1) {
			this.appNameIndex = AppInfo.getId(this);
		}
		// Restores the fields written in onSaveInstanceState. Missing keys give null or false, and
		// the scroll position defaults to 0.
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBad7Html = bundle.getString("LastBad7Html");
			this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitleText(this.statusText);
			}
			this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		

		this.pendingAutoScroll = false;
		// If the manager is not already loading, expandable playlists are requested from the saved
		// file, while fixed ones are built here from the resource arrays and attached to the list
		// at once.
		if (!Audio296516_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio296516_track_types, R.array.Audio296516_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Reload immediately while track info is being shown or fetched, otherwise only if older than a day.
				long maxAgeMillis = 0L;
				if (!this.showingTrackInfo) {
					if (this.pendingTrackInfoItem == null) {
						maxAgeMillis = 86400000L;
					} else {
						maxAgeMillis = 0L;
					}
				}
				this.loadPlaylistIfStale(maxAgeMillis);
			} else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Asset path passed to the expander, matching the one used in expandPlaylist.
				playlistExpander.path = "Audio296516/playlist_778781_674900_296516";
				
				// Tracks come from four parallel resource arrays of files, titles, descriptions
				// and types.
				final Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio296516_track_files, R.array.Audio296516_track_titles, R.array.Audio296516_track_descriptions, R.array.Audio296516_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = this.getShuffleMode();
				resourceExpander.repeatMode = this.getRepeatMode();
				resourceExpander.className = this.getClass().getName();
				this.playlist = resourceExpander.build();
				this.setupRecyclerAdapter();
			}
		} else {
			// The manager is already loading, as after recreation. A fresh start works out the
			// flags here; with a bundle they were restored above. The playlist itself arrives
			// later through PlaylistManagerReceiver.
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio296516_track_types, R.array.Audio296516_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio296516_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 takes the colours from the toolbar theme.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 2: {
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
		}
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					// Cancelling stops the fetch and clears the pending item so recreation does
					// not restart it. Removing the dialog makes the next showDialog(3) build a
					// fresh one.
					if (Audio296516.this.trackInfoTask != null) {
						Audio296516.this.trackInfoTask.cancel(true);
						Audio296516.this.trackInfoTask = null;
						Audio296516.this.pendingTrackInfoItem = null;
						Audio296516.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default: {
			return super.onCreateDialog(id);
		}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinning) {
				this.showRefreshAction();
			}
		} else {
			// Nulling the reference makes showRefreshAction defer instead of touching a removed
			// item.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		boolean handled = false;
		switch (itemId) {
		default: {
			break;
		}
		case R.id.share: {
			String text = "";
			// A prepared service's own now-playing text is preferred, unless it is the no_track
			// string. The current item's URI is added if it is shareable. Without a prepared
			// service, the text is built from the playlist's current item.
			if (this.audioService != null && this.audioService.isPrepared()) {
				final String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, nowPlaying);
				}
				final AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				text = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}
			String shareText = text;
			if (text.length() == 0) {
				shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameIndex));
			}
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(intent);
			handled = true;
			break;
		}
		case R.id.refresh: {
			// Saves the scroll position and playback state before the playlist is rebuilt.
			this.savePlaybackState();
			this.expandPlaylist();
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		}
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			break;
		}
		case R.id.shuffle_mode_on: {
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off: {
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.goto_current_track: {
			// Shows only the no_current_track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so the list position and current track survive even if the process
		// is killed later.
		this.savePlaybackState();
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the ScrollView has laid out the new
							// text; an earlier scroll would be lost.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio296516.this.trackInfoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams use MetadataFetchTask unless the URI equals lastBad7Html, in which case
			// empty info is shown at once. Assets use AssetInfoTask on an opened asset descriptor.
			// Everything else uses RemoteInfoTask on the URI. Each task is kept in trackInfoTask
			// so cancel and onDestroy can stop it.
			final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
			if (pendingTrackInfoItem != null) {
				if (pendingTrackInfoItem.mediaType.isLiveStream()) {
					if (this.isDifferentFromLastHtml(pendingTrackInfoItem.uri)) {
						this.pendingTrackInfoItem = pendingTrackInfoItem;
						final Audio296516_StreamInfoListener streamInfoListener = new Audio296516_StreamInfoListener(this, pendingTrackInfoItem);
						final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(streamInfoListener);
						this.trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] { pendingTrackInfoItem.uri });
					} else {
						this.showTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
					}
				} else {
					this.pendingTrackInfoItem = pendingTrackInfoItem;
					final Audio296516_TrackInfoListener trackInfoListener = new Audio296516_TrackInfoListener(this, pendingTrackInfoItem);
					if (pendingTrackInfoItem.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						this.trackInfoTask = assetInfoTask;
						try {
							final String url = pendingTrackInfoItem.uri;
							final String folder = this.playlist != null ? this.playlist.folder : null;
							// The playlist folder is prefixed when present. For example, folder
							// "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
							// leaves "a.mp3".
							final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						} catch (IOException ex) {
							ex.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.uiHandler != null) {
								this.uiHandler.post(new Audio296516_ShowItemInfoRunnable(this, pendingTrackInfoItem));
							}
						}
					} else {
						final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
						this.trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { pendingTrackInfoItem.uri });
					}
				}
			} else if (this.uiHandler != null) {
				this.uiHandler.post(new Audio296516_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				final MenuItem checkedShuffleItem = shuffleSubMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedShuffleItem != null) {
					checkedShuffleItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int checkedId;
				switch (this.getRepeatMode()) {
				default: {
					checkedId = R.id.repeat_mode_off;
					break;
				}
				case OFF: {
					checkedId = R.id.repeat_mode_off;
					break;
				}
				case ONE_TRACK: {
					checkedId = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS: {
					checkedId = R.id.repeat_mode_all;
					break;
				}
				}
				final MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedId);
				if (checkedRepeatItem != null) {
					checkedRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setTrackAsSound(this.pendingTrackIndex, 1);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setTrackAsSound(this.pendingTrackIndex, 2);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setTrackAsSound(this.pendingTrackIndex, 4);
			}
			break;
		}
		}
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio296516_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		// Saved fields are read in onCreate from the same bundle.
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBad7Html);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on every start so a changed preference takes effect on return.
		this.streamMode = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			// Set before binding so a second onStart during the async bind does not bind again.
			// The connection callback sets serviceBound.
			this.serviceBinding = true;
			final Intent intent = new Intent("com.lantevel.ilir7band.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running. PLAYER_TYPE 0 matches
			// what the play button sends.
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			this.bindService(new Intent("com.lantevel.ilir7band.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter serviceFilter = new IntentFilter("com.lantevel.ilir7band.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.lantevel.ilir7band.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.lantevel.ilir7band.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.lantevel.ilir7band.broadcast.ERROR");
			serviceFilter.addCategory("android.intent.category.DEFAULT");
			if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
				this.registerReceiver(this.audioServiceReceiver, serviceFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.lantevel.ilir7band.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			if ((this.ringtoneReceiver = new SetRingtoneReceiver()) != null) {
				this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.cacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("com.lantevel.ilir7band.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.registerReceiver(this.cacheReceiver, cacheFilter);
		}
		if (this.playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.lantevel.ilir7band.Audio296516.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.lantevel.ilir7band.Audio296516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.lantevel.ilir7band.Audio296516.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.lantevel.ilir7band.Audio296516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.lantevel.ilir7band.Audio296516.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			if ((this.playlistReceiver = new PlaylistManagerReceiver()) != null) {
				this.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		// Runs again here so a returning screen shows the current position at once when the
		// service is already connected.
		this.updateSeekBarState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio296516_PlaylistManager.isSaving(this)) {
			this.savePlaylistToFile();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			// serviceBinding is reset as well so the next onStart binds again.
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.cacheReceiver != null) {
			this.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Nulling titleView makes updateSeekBarState rewrite the track title on the next start.
		this.titleView = null;
		this.seekBar = null;
		// Collapses any refresh progress; the manager's broadcasts cannot reach this screen until
		// onStart registers again.
		this.hideRefreshAction();
	}

	/**
	 * color is the toolbar colour, or -1 when there is none. foregroundColor goes to
	 * applyThemeColors, where -1 means use the theme's colours.
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int foregroundColor) {
		// -1 means no toolbar colour; the controls' background keeps its current colour.
		if (color != -1) {
			this.toolbarColor = color;
			final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Inflates the audio layout that holds the ViewStub, RecyclerView and content ad area used
		// by onCreate.
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * First step of setting a sound on devices that need write-settings access. It stores the
	 * pending request and explains it in a dialog. The positive button opens the system screen for
	 * this package with request code 50; any other answer, or cancelling, drops the request.
	 */
	private void requestWriteSettingsPermission(final int pendingRingtoneType, final int pendingTrackIndex) {
		this.pendingRingtoneType = pendingRingtoneType;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
				case -2: {
					Audio296516.this.pendingRingtoneType = -1;
					Audio296516.this.pendingTrackIndex = -1;
					break;
				}
				case -1: {
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.lantevel.ilir7band"));
					startActivityForResult(intent, 50);
					break;
				}
				default: {
					Audio296516.this.pendingRingtoneType = -1;
					Audio296516.this.pendingTrackIndex = -1;
					break;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio296516.this.pendingRingtoneType = -1;
				Audio296516.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which value. Back or
	 * outside-tap goes to the cancel listener.
	 */
	private void showPermissionDialog(final String title, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service plays this playlist.
	 */
	private void updateControlVisibility(final boolean playing) {
		// Pause shows only while playing this screen's playlist; in every other case play is
		// visible.
		boolean playingThisPlaylist = false;
		if (playing && this.isPlayingThisPlaylist()) {
			playingThisPlaylist = true;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playingThisPlaylist) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playingThisPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URL counts as not different, so a live stream without a URI shows empty info instead
	 * of fetching.
	 */
	private boolean isDifferentFromLastHtml(final String url) {
		return url != null && !url.equals(this.lastBad7Html);
	}

	/**
	 * Ends a track-info fetch. It clears the task and pending item at once so saved state cannot
	 * restart the fetch, then on the UI thread closes progress dialog 3, fills the trackInfo
	 * fields and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo2 shoutcastInfo) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio296516.this.removeDialog(3);
					// TrackInfo2.empty() is compared by identity. Only real stream metadata adds
					// the song title and the stats block; otherwise the item title stands alone
					// and the stream section is empty.
					if (shoutcastInfo != null && shoutcastInfo != TrackInfo2.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						// The song title follows the item title after a blank line. For example,
						// "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
						if (shoutcastInfo.getSongTitle().length() > 0) {
							Audio296516.this.trackInfoTitle = trackInfoItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						} else {
							Audio296516.this.trackInfoTitle = trackInfoItem.title;
						}
						String status;
						// A non-zero online value counts as online.
						if (shoutcastInfo.online != 0) {
							status = Audio296516.this.getString(R.string.metadata_status_online);
						} else {
							status = Audio296516.this.getString(R.string.metadata_status_offline);
						}
						// Builds five lines: online status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate. Each line after the first
						// comes from a format string with the matching value.
						Audio296516.this.trackInfoShoutcast = status + lineSeparator + Audio296516.this.getString(R.string.metadata_current_listeners, new Object[] { shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners }) + lineSeparator + Audio296516.this.getString(R.string.metadata_peak_listeners, new Object[] { shoutcastInfo.peakListeners }) + lineSeparator + Audio296516.this.getString(R.string.metadata_max_listeners, new Object[] { shoutcastInfo.maxListeners }) + lineSeparator + Audio296516.this.getString(R.string.metadata_bitrate, new Object[] { shoutcastInfo.bitrate });
					} else {
						Audio296516.this.trackInfoTitle = trackInfoItem.title;
						Audio296516.this.trackInfoShoutcast = "";
					}
					// These are cleared each time, so their sections stay hidden in dialog 2; only
					// the description comes from the item.
					Audio296516.this.trackInfoArtist = "";
					Audio296516.this.trackInfoAlbum = "";
					Audio296516.this.trackInfoYear = "";
					Audio296516.this.trackInfoDescription = trackInfoItem.description;
					Audio296516.this.trackInfoScrollY = 0;
					Audio296516.this.showingTrackInfo = true;
					Audio296516.this.showDialog(2);
					Audio296516.this.isDifferentFromLastHtml(trackInfoItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL and any
	 * other value reset the shuffle drawable and use the secondary colour.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL: {
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, shuffling each when
	 * switching on. The service's playlist is not reshuffled when hasSameShuffle reports it
	 * matches the local one. The mode is saved under PLAYLIST_MODE, which getShuffleMode reads
	 * back. A null or empty message shows no toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameShuffle(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIcon(shuffleMode);
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK has its own drawable; OFF and ALL_TRACKS share the repeat drawable and differ only
	 * in tint, secondary for OFF and primary for ALL_TRACKS.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
			case OFF: {
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and saves it under
	 * REPEAT_MODE, which getRepeatMode reads back. Menu choices pass a null message, so no toast
	 * is shown.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * One Toast is kept and its text replaced, so quick toggles update a single message instead of
	 * stacking several.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * With color of -1 the primary colour comes from the toolbar theme; otherwise color is used. The
	 * secondary colour, used for shuffle and repeat, starts equal to the primary and is derived
	 * from the theme when the theme attribute resolves.
	 */
	private void applyThemeColors(final int color) {
		if (color == -1) {
			final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			this.primaryColor = color;
		}
		// Starts equal to the primary colour so the indicators still get a tint when the theme
		// attribute cannot be resolved.
		this.secondaryColor = this.primaryColor;
		final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
		}
		// The transport buttons and time labels take the primary colour; the shuffle and repeat
		// indicators take the secondary colour until their update methods retint them by mode.
		final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}
		final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.primaryColor);
		}
		final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView) this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.primaryColor);
		}
	}

	/**
	 * trackIndex is a track index and soundType the sound type 1, 2 or 4. External storage must
	 * be mounted. Live streams cannot be set, and neither can a ringtone on a device without
	 * telephony. The work itself goes to SetRingtoneService.
	 */
	private void setTrackAsSound(final int trackIndex, final int soundType) {
		// "mounted" is Environment.MEDIA_MOUNTED. The check runs first, so an unmounted card
		// reports failure before the playlist is read.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.mediaType.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Passes the item, the playlist folder and the type to SetRingtoneService,
						// which reports back through the broadcasts that SetRingtoneReceiver
						// listens for.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(final String text) {
		// Looked up lazily and cached, because it may be called before the controls are found.
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Selects the track, then reads it back through the adapter. Playback starts only if the
	 * adapter returns an item and the service is available; otherwise only the local selection
	 * changes. The service gets this playlist with its skip counter reset and is told to play the
	 * index.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
		AudioItem item;
		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(trackIndex);
		} else {
			item = null;
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.skipCount = 0;
			this.audioService.setPreserveState(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Forces the title to be rewritten the next time updateSeekBarState runs.
			this.titleView = null;
			// If the service is not bound yet, binding with the same intent lets the connection
			// callback refresh the controls.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBarState();
			}
		}
	}

	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps sound types 1, 2 and 4 to their display names and throws for anything else. Menu group
	 * 3 is therefore mapped to 4 before it reaches here.
	 */
	private String getSoundTypeName(final int soundType) {
		String name;
		switch (soundType) {
		default: {
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		case 1: {
			name = this.getString(R.string.ringtone);
			break;
		}
		case 2: {
			name = this.getString(R.string.notification_sound);
			break;
		}
		case 4: {
			name = this.getString(R.string.alarm_sound);
			break;
		}
		}
		return name;
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install, so only newer devices
		// check Settings.System.canWrite.
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		// 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager is treated as having telephony.
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private void showRefreshAction() {
		// Expanding the item's action view shows the refresh progress; the flag is cleared because
		// nothing is left pending.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshSpinning = false;
		} else {
			// The menu is not ready yet; show the progress once it is created.
			this.refreshSpinning = true;
		}
	}

	void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		// Cleared in every case so onCreateOptionsMenu does not show stale progress.
		this.refreshSpinning = false;
	}

	/**
	 * Looks up the seek bar again on each call because onStop nulls it. The bar is enabled only
	 * while the service plays this playlist. A prepared track also gets its duration as the
	 * maximum, its title, the current and total times, and the progress loop while playing.
	 */
	private void updateSeekBarState() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.titleView == null) {
						this.setTrackTitleText(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getCurrentPosition();
					// -1 from the service means no position yet, so the bar and label show zero.
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					final int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A new listener is set on each call. Dragging seeks only while this playlist is
				// playing, but the label always follows the thumb.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				// Keeps the play and pause buttons in line with the service state each time the
				// bar is refreshed.
				this.updateControlVisibility(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	private void setTrackTitleText(final String text) {
		// Recorded even when the view is missing, so the text can be saved and restored with the
		// instance state.
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE request
	 * starts, so the service finds it when it runs.
	 */
	private void savePlaylistToFile() {
		final Intent intent = new Intent("com.lantevel.ilir7band.Audio296516.PlaylistManager.action.SAVE", null, this, Audio296516_PlaylistManager.class);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", Audio296516.PLAYLIST_FILENAME);
		Audio296516_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Requests a rebuild of the playlist from the resource arrays. An empty configured playlist
	 * goes through the static setter, and the array ids travel in the intent. SAVE_AFTER_EXPANDING
	 * asks the manager to write the result to the playlist file. The refresh progress stays
	 * visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.lantevel.ilir7band.Audio296516.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio296516_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio296516/playlist_778781_674900_296516";
		
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.className = this.getClass().getName();
		Audio296516_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296516_track_files);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296516_track_titles);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296516_track_descriptions);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296516_track_types);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", Audio296516.PLAYLIST_FILENAME);
		intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to the
	 * row saved under "listIndex" by savePlaybackState, and honours pendingAutoScroll by playing
	 * track 0 when the service is stopped or paused on another playlist.
	 */
	private void setupRecyclerAdapter() {
		if (this.playlistView != null) {
			if (this.playlistView.getAdapter() == null) {
				this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio296516));
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.pendingAutoScroll && this.playlist != null && this.audioService != null) {
				final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrack(0);
				}
				// Cleared even if nothing was played, so autoplay is tried at most once.
				this.pendingAutoScroll = false;
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	private void attachPlaylistToService(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.init();
				// If the service holds our old playlist object, nothing is remapped; only the
				// playback state is copied. A service playing an unrelated playlist returns early
				// and keeps its own.
				if (!current.isEqualTo(this.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// Finds the service's track in the new list. The old current index is used if
					// it still points at the item being played; otherwise the item is matched,
					// then its URI. For example, if the playing item moved from index 3 to 5,
					// indexOf returns 5 and that becomes current. An index not valid in the new
					// list is left unapplied.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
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
				// Copies the service's state so rows and saved state show it correctly.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.skipCount = 0;
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service exists and holds the same playlist as this screen; most
		// controls and broadcasts use this to decide whether to act.
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. The playlist, service and SEQUENTIAL
	 * fallbacks apply only when the preferences object is null. valueOf throws for a name that is
	 * not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode, using REPEAT_MODE with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lantevel.ilir7band.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Saves the first fully visible row under "listIndex", and the playlist's state and current
	 * index, in this activity's private preferences. setupRecyclerAdapter reads listIndex back.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list, so position 0 is stored
			// instead.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
	 * broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lantevel.ilir7band.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A track downloaded for playing is played once it is in the cache. Every broadcast
			// redraws the list, which shows each track's cache state.
			final String action = intent.getAction();
			if (("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
					&& intent.getBooleanExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false) && playlist != null) {
				// The download's URI is mapped back to its playlist position before playing.
				playTrack(playlist.indexOf(intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI")));
			}
			final RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist, so events from another
	 * screen's playlist leave these controls alone. State changes update buttons, blinking and
	 * time, then redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.lantevel.ilir7band.extra.STATE");
					intent.getIntExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
					default: {
						break;
					}
					// Preparing shows the new title, switches to the pause button, stops any blink
					// with the label visible, and resets the time to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updateControlVisibility(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Paused shows the play button and blinks the time label.
					case Paused: {
						updateControlVisibility(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					}
					case Playing: {
						// Playing refreshes the seek bar, which also restarts the once-a-second
						// progress loop.
						updateSeekBarState();
						updateControlVisibility(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Stopped resets the bar and time and shows the play button. The title is
					// blanked unless it already shows the no_track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updateControlVisibility(false);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					}
					}
					// Redraws so each row shows the new playback state.
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.lantevel.ilir7band.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra("com.lantevel.ilir7band.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track string. While stopped, a real title is
					// replaced by "", matching the Stopped branch above.
					String text = intent.getStringExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitleText(text);
				} else if (!"com.lantevel.ilir7band.broadcast.TRACK_CHANGED".equals(action) && "com.lantevel.ilir7band.broadcast.ERROR".equals(action)) {
					// A non-null error message replaces the track title.
					final String errorMessage = intent.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED both take the manager's playlist, apply the stored shuffle and repeat
	 * modes, hand it to the service and rebuild the list; LOADED also saves it back and refreshes
	 * the controls. NOT_LOADED starts an expansion. An ERROR broadcast whose status is
	 * ERROR_EXPANDING only hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lantevel.ilir7band.Audio296516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean handToService = true;
				// Decided before the playlist is replaced. It stays true only when the service
				// exists and has no playlist or the same one; a service on another playlist keeps
				// its own.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					handToService = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist currentPlaylist = Audio296516_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					setupRecyclerAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the loaded playlist back to the file.
					savePlaylistToFile();
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.skipCount = 0;
					}
					updateSeekBarState();
					// Resumes blinking when the reloaded playlist is the one left paused.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkHelper != null) {
						blinkHelper.start();
					}
				}
			} else {
				if ("com.lantevel.ilir7band.Audio296516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// Falls back to rebuilding from the resource arrays.
					expandPlaylist();
					return;
				}
				if ("com.lantevel.ilir7band.Audio296516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean handToService = true;
					if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
						handToService = false;
					}
					final Playlist.RepeatMode repeatMode = getRepeatMode();
					final Playlist.ShuffleMode shuffleMode = getShuffleMode();
					final Playlist currentPlaylist = Audio296516_PlaylistManager.getCurrentPlaylist();
					if (currentPlaylist != null) {
						playlist = currentPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						attachPlaylistToService(playlist);
						setupRecyclerAdapter();
						updateShuffleIcon(getShuffleMode());
						updateRepeatIcon(getRepeatMode());
						if (handToService) {
							audioService.setPlaylist(playlist);
							audioService.skipCount = 0;
						}
					}
					// Runs even if the manager returned no playlist, so the progress never stays
					// visible.
					hideRefreshAction();
					return;
				}
				if (!"com.lantevel.ilir7band.Audio296516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lantevel.ilir7band.Audio296516.PlaylistManager.broadcast.ERROR".equals(action)) {
					final String status = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS");
					if (status != null) {
						switch (PlaylistStatus.valueOf(status)) {
						default: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						}
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings cache entries in line with the files on disk and with the
	 * player. activity must be set before execute, as the cache connection does. onStop cancels it
	 * and the loops check isCancelled on each item.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio296516 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(final Void... params) {
			// Without a playlist or cache service there is nothing to check, so the result is
			// false and no redraw follows.
			if (this.activity.playlist == null || this.activity.cacheService == null) {
				return new Boolean(false);
			}
			final boolean fileCheckEnabled = CacheSettings.isFileCheckEnabled();
			final boolean queueDownloadEnabled = CacheSettings.isQueueDownloadEnabled();
			boolean changed = false;
			if (this.activity.audioService != null) {
				final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
				AudioItem playingItem;
				if (samePlaylist) {
					playingItem = this.activity.audioService.getCurrentItem();
				} else {
					// When the service plays another playlist, samePlaylist is false, so the status
					// update below skips every item.
					playingItem = AudioItem.empty();
				}
				int count = this.activity.playlist.getCount();
				for (int i = 0; i < count && !this.isCancelled(); ++i) {
					final AudioItem audioItem = this.activity.playlist.getItem(i);
					if (audioItem != null) {
						final String url = audioItem.uri;
						final boolean isSameItem = audioItem.isSameAs(playingItem);
						if (this.activity.cacheService.hasItem(url)) {
							final CacheItem item = this.activity.cacheService.getItem(url);
							// A done entry stays done only when file checks are enabled and its
							// cached file exists; in every other case it is marked not done.
							if (item.done && !(fileCheckEnabled && (this.activity.cacheService != null && url != null && url.length() > 0 && new File(this.activity.cacheService.getFilePath(url)).exists()))) {
								this.activity.cacheService.setDone(url, false);
								changed = true;
							}
							final CacheItem.CacheState state = item.state;
							// With queued downloads enabled, QUEUED entries for cacheable,
							// non-live items are started now.
							if (queueDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
									this.activity.cacheService.download(audioItem.uri, false, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSameItem)) {
								this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item gets STREAMING or PLAYING while the service plays, or
						// PAUSED while it is paused.
						if (samePlaylist && isSameItem) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (this.activity.audioService.isPaused()) {
								this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without the player service only the done check runs, and playback marks are left
				// untouched.
				final int count = this.activity.playlist.getCount();
				for (int j = 0; j < count && !this.isCancelled(); ++j) {
					final AudioItem audioItem = this.activity.playlist.getItem(j);
					if (audioItem != null) {
						final String url = audioItem.uri;
						if (this.activity.cacheService.hasItem(url) && this.activity.cacheService.getItem(url).done && !(fileCheckEnabled && (this.activity.cacheService != null && url != null && url.length() > 0 && new File(this.activity.cacheService.getFilePath(url)).exists()))) {
							this.activity.cacheService.setDone(url, false);
							changed = true;
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			// Runs on the UI thread. It redraws only when an entry changed and the task was not
			// cancelled.
			if (!this.isCancelled() && changed && this.activity.playlistView != null) {
				final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
