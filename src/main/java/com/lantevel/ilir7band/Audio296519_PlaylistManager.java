package com.lantevel.ilir7band;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist utility class.
 */
public class Audio296519_PlaylistManager extends IntentService {
	
	//
	// Class variables
	//
	
	/**
	 * Currently loaded playlist.
	 */
	private static Playlist currentPlaylist;
	
	//
	// Instance variables
	//
	
	/**
	 * Current status of this service. Serialized to shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Reference to playlist store/load utility instance.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/**
	 * Reference to playlist expander instance.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Flag to cancel this service.
	 */
	private volatile boolean cancelled;
	
	//
	// Private methods
	//
	
	/**
	 * Load a playlist from its file.
	 * 
	 * @param filename Name of playlist file
	 * @param maxAge Maximum age in milliseconds of a usable playlist 
	 * file; 0 or less disables the age check
	 * @return Valid playlist instance, or NULL if none could be loaded.
	 */
	private Playlist loadPlaylist(
		String filename, long maxAge) 
	{
		// Stays null when the load is cancelled, the file is stale, missing or unreadable. The
		// caller tells these apart through the status and the cancel flags.
		Playlist p = null;
		// A new store replaces the field on every load, so onStartCommand and onDestroy can flag
		// the store that is in use as cancelling.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Read playlist data from file
				long now = System.currentTimeMillis();
				// The clock is read before loading, so time spent reading the file does not count
				// toward its age.
				playlistStore.load(this, filename);
				// Don't proceed if loading was cancelled
				if ((playlistStore.isCancelled())
					|| (playlistStore.isCancelled())) {
					// Do nothing - cancelled
				} else {
					// Reject negative ages as stale
					long age = now - playlistStore.timestampMillis;
					// For example, with maxAge 86400000 and a timestamp 90000000 ms old, age
					// exceeds maxAge and the file is STALE. A timestamp later than now gives a
					// negative age and is also STALE. A maxAge of 0 or less accepts any age.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Build the playlist from the loaded data
						p = playlistStore.toPlaylist(this);
						// FRESH is set only after createPlaylist returns. If it throws
						// IOException, the status becomes ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the general one to keep NOT_FOUND distinct.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(p);
	}
	
	/**
	 * Write a playlist to its file.
	 * 
	 * @param p Playlist to write
	 * @param filename Name of playlist file
	 */
	private void savePlaylist(
		Playlist p, String filename) 
	{
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and the
		// error broadcast below.
		if ((p != null) && (filename != null) && (!("".equals(filename)))) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(p);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that save has completed
				Intent saved = new Intent();
				saved.setAction("com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(
					"com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);

				// Returning here skips the error status and error broadcast at the end.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set status and serialize to shared preferences
	 * 
	 * @param status New status value
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before writing preferences, so broadcastError sends the new status even
		// if preferences are unavailable.
		this.status = status;

		// Store the status in shared preferences
		// so that it can be read by getStatus().
		String prefsName = "com.lantevel.ilir7band.Audio296519.PlaylistManager";
		// This preference file name and key must match the ones read in getStatus. They are kept
		// apart from the Audio296518 manager's status.
		SharedPreferences prefs =
			getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = "STATUS";
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error message.
	 * 
	 * @param filename Filename (for load/save operations) to include in message
	 * @param id Playlist ID (for expand operations) to include in message
	 */
	private void broadcastError(String filename, String id) {
		Intent error = new Intent();
		error.setAction("com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so callers must set the status first.
		error.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra(
				"com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			error.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(error);
	}
	
	//
	// Public methods
	//
	
	/**
	 * Public constructor.
	 */
	public Audio296519_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent.
		super("Audio296519_PlaylistManager");
	}
	
	/**
	 * Get the currently held playlist instance.
	 * 
	 * @return Current playlist instance 
	 */
	static Playlist getCurrentPlaylist() {
		// Held in a static field so it outlives the service instance, which stops once its queue
		// is empty. It is shared by every caller in the process.
		return(currentPlaylist);
	}
	
	/**
	 * Get the current status.
	 * 
	 * @param ctx Context to use for shared preferences
	 * @return Current status in file loading process
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		// Fetch from shared preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String prefsName = "com.lantevel.ilir7band.Audio296519.PlaylistManager";
		SharedPreferences prefs =
			ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// Without a stored value the result stays UNKNOWN. valueOf throws IllegalArgumentException
		// if the stored name is not a PlaylistStatus constant.
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(
				prefs.getString(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}
	
	/**
	 * Set the current playlist instance.
	 * 
	 * @param p Playlist instance to use.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Determine if this service is currently expanding.
	 * 
	 * @param ctx Context to use for shared preferences
	 * @return TRUE when this service is expanding, FALSE otherwise
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// Reads the persisted status, so the result reflects the last value written, even by an
		// earlier run of the process.
		return(getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determine if this service is currently loading or expanding.
	 * 
	 * @param ctx Context to use for shared preferences
	 * @return TRUE when this service is loading or expanding, FALSE otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return((status == PlaylistStatus.LOADING) 
			|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Determine if this service is currently saving or expanding.
	 * 
	 * @param ctx Context to use for shared preferences
	 * @return TRUE when this service is saving or expanding, FALSE otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return((status == PlaylistStatus.SAVING) 
			|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Handle service creation event.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Handle service destruction event.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading if it is in progress
		if (status != PlaylistStatus.SAVING) {
			// Ensure loader is terminated and has no pending files to load
			if ((playlistStore != null) && 
				((playlistStore.isRunning()) || (playlistStore.isPending()))) {
				// The store is only flagged as CANCELLING here. While SAVING, it is left alone so
				// a write in progress can finish.
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && 
			((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Handle routing of supported actions.
	 * 
	 * @param intent Intent descriptor
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents are handled one at a time on the worker thread, in arrival order.
			if ("com.lantevel.ilir7band.Audio296519.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(
						"com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 86400000 ms (one day). Pass 0 or less to
				// accept a file of any age.
				long maxAge = 
					intent.getLongExtra(
						"com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && (!("".equals(filename)))) {
					Playlist playlist = null;
					// A cancel seen after loading takes precedence over whatever status
					// loadPlaylist set.
					playlist = loadPlaylist(filename, maxAge);
					// Don't proceed if loading was cancelled
					if (((cancelled)
						|| ((playlistStore != null) && (playlistStore.isCancelled())))
						|| ((playlistExpander != null) && 
							(playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if ((playlist == null)) {
							// Broadcast the not-loaded status and error
							Intent broadcast = new Intent();
							broadcast.setAction(
								"com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(
								Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
								"com.lantevel.ilir7band.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra(
								"com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
							// The status extra (STALE, NOT_FOUND or ERROR_LOADING) tells receivers
							// why nothing was loaded.
							sendBroadcast(broadcast);
						} else {
							// Take reference to the playlist instance,
							// and send a message
							if (playlist != null) {
								Intent loaded = new Intent();
								loaded.setAction(
									"com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(
									Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers of PLAYLIST_LOADED find it
								// through getCurrentPlaylist. On success the status remains FRESH.
								setCurrentPlaylist(playlist);
								loaded.putExtra(
									"com.lantevel.ilir7band.PlaylistManager.extra.FILENAME",
									filename);
								sendBroadcast(loaded);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.lantevel.ilir7band.Audio296519.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the currently held playlist. With none held, ERROR_EXPANDING
				// is reported without a playlist id.
				final Playlist masterPlaylist = getCurrentPlaylist();
				final String playlistID = (masterPlaylist != null 
					? masterPlaylist.id : null);
				if (masterPlaylist != null) {
					String key = 
						"com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID";
					// Missing resource id extras default to 0. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four
					// extras are required.
					final int filesResID = 
						intent.getIntExtra(key, 0);
					key = 
						"com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID";
					final int titlesResID = 
						intent.getIntExtra(key, 0);
					key = 
						"com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
					final int descriptionsResID = 
						intent.getIntExtra(key, 0);
					key = 
						"com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID";
					final int trackTypesResID = 
						intent.getIntExtra(key, 0);
					key = "com.lantevel.ilir7band.PlaylistManager.extra.FILENAME";
					final String filename = 
						intent.getStringExtra(key);
					key = "com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
					// "".equals(null) is false, so a missing filename still enables saving.
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (
						(!("".equals(filename)))
						&& (intent.getBooleanExtra(key, false)));
					// Expand the current playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The flag is checked only before expansion starts. A cancel during expand
						// is seen through the expander below.
						broadcastError(null, masterPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							playlistExpander = 
								new Playlist.PlaylistExpander(
									masterPlaylist.id, 
									masterPlaylist.title);
							if (playlistExpander != null) {
								String[] urls = 
									res.getStringArray(
										filesResID);
								String[] titles =
									res.getStringArray(
										titlesResID);
								String[] descriptions =
									res.getStringArray(
										descriptionsResID);
								String[] trackTypes =
									res.getStringArray(
										trackTypesResID);
								// Copy the playlist metadata to the expander
								playlistExpander.description = 
									masterPlaylist.description;
								playlistExpander.imageUrl = 
									masterPlaylist.imageUrl;
								playlistExpander.creator = 
									masterPlaylist.creator;
								playlistExpander.homepage = 
									masterPlaylist.homepage;
								playlist = playlistExpander.expand(
									urls, 
									titles, 
									descriptions, 
									trackTypes)
									.toPlaylist();
							}
						}
					}
					// Don't proceed if expanding was cancelled
					if ((playlistExpander != null) 
						&& (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// playlistID was taken from the master playlist before expansion, so
						// errors name that playlist.
						broadcastError(null, playlistID);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// Take reference to the playlist instance,
							// and send a message
							if (playlist != null) {
								Intent loaded = new Intent();
								loaded.setAction(
									"com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								loaded.addCategory(
									Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the master as current before
								// receivers are told.
								setCurrentPlaylist(playlist);
								loaded.putExtra(
									"com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID", 
									playlist.id);
								sendBroadcast(loaded);
							}
							// Save if the option is specified
							if (saveAfterExpanding) {
	 							// Runs after the EXPANDED broadcast, so the status then moves on
	 							// to SAVING and then to SAVED or ERROR_SAVING.
	 							savePlaylist(playlist, filename);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if ("com.lantevel.ilir7band.Audio296519.PlaylistManager.action.SAVE".equals(action)) {
				// Set first so isSavingOrExpanding reports true from the start of the request.
				setStatus(PlaylistStatus.SAVING);
				String key = "com.lantevel.ilir7band.PlaylistManager.extra.FILENAME";
				String filename =
					intent.getStringExtra(key);
				// Saves whatever playlist is current, which may come from an earlier LOAD or
				// EXPAND.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.lantevel.ilir7band.Audio296519.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing
			}
		}
	}
	
	/**
	 * Override onStartCommand() to set the cancelled flag when a 
	 * cancel intent is issued. This is processed as soon as the system
	 * receives it - ahead of the queue.
	 * 
	 * @param intent Intent descriptor
	 * @param flags Informs system of how to handle service
	 * @param startId Startup unique identifier
	 * @return Informs system of how to handle service
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lantevel.ilir7band.Audio296519.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// reaches work already running on the worker thread. The flag is never reset in
				// this class, so later LOAD and EXPAND intents on this instance also report as
				// cancelled.
				cancelled = true;
				// Ensure that there is nothing left to load
				if (playlistStore != null) {
					// This only flags the store. The running load is expected to observe the
					// state.
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}
		// The cancel intent is still queued. onHandleIntent ignores it.
		return(super.onStartCommand(intent, flags, startId));
	}
}
