/*
 * Runs playlist LOAD, EXPAND and SAVE requests serially on the IntentService worker thread, and
 * reports each outcome twice: as a broadcast and as a status name saved in private
 * SharedPreferences. LOAD reads a playlist file and, if it is fresh enough, makes it the static
 * current playlist. EXPAND builds a new playlist from that current playlist plus four string-array
 * resources, replaces it, and may save it. SAVE writes the current playlist to a file. CANCEL is
 * handled in onStartCommand on the main thread, where it flags whichever loader or expander is
 * running; static helpers let other components read the saved status without a service instance.
 */
package com.lantevel.ilir7band;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onStartCommand writes the volatile fields below on the main thread, and the single worker thread
 * reads them, so volatile keeps those writes visible across the two threads.
 */
public class Audio296510_PlaylistManager extends IntentService {
	// Static, non-synchronized
	private static Playlist currentPlaylist;
		
	// Static accessor(s)
	static Playlist getCurrentPlaylist() {
		// Returns what the last successful LOAD or EXPAND, or setCurrentPlaylist, stored; this is
		// null until one of them runs.
		return currentPlaylist;
	}
	
	/**
	 * Set by a CANCEL in onStartCommand. EXPAND checks it before doing any work and LOAD checks it
	 * after loading.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written. broadcastError puts it in the ERROR broadcast and
	 * onDestroy tests it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader, whether it is loading or saving, so that a CANCEL or onDestroy
	 * can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Returns a playlist only when the load finished and the file is fresh. A cancelled or failed
	 * load returns null, and a failed one sets ERROR_LOADING. A maxAge of 0 or less turns the age
	 * check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load starts, so the age below does not count the
				// time spent reading the file.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// The status is left at LOADING here, and onHandleIntent then writes
				// CANCELLED_LOADING.
				if (loader.isCancelled()) {
					// Cancelled while loading...
					// do nothing
				} else if (loader.hasFailed()) {
					// Error
					writeStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - loader.timestampMillis;
					// Example: with now 100,000,000, a timestamp of 90,000,000 and maxAge
					// 86,400,000, age is 10,000,000, so the playlist is FRESH. A timestamp later
					// than now gives a negative age, which counts as STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it; a missing file therefore reports NOT_FOUND rather than
				// ERROR_LOADING.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves only when the playlist is non-null and the filename is non-empty; success writes SAVED
	 * and broadcasts PLAYLIST_SAVED. A rejected input or an IOException falls through to
	 * ERROR_SAVING and an ERROR broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			// The loader field now holds this saving loader, so a CANCEL reaches the save as well,
			// while onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				
				// Broadcast PLAYLIST_SAVED
				Intent broadcast = new Intent();
				broadcast.setAction("com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				
				// Returning here skips the error path below, which every other route reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast ERROR
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first, then the name is committed synchronously to the preferences file
	 * that readStatus reads. Mode 0 is MODE_PRIVATE.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.lantevel.ilir7band.Audio296510.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so each caller writes its status before
	 * calling this method. The extra argument, when non-null, travels as PLAYLIST_ID.
	 */
	private void broadcastError(String filename, String extra) {
		// Broadcast ERROR
		Intent error = new Intent();
		error.setAction("com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) error.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
		if (extra != null) error.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID", extra);
		sendBroadcast(error);
	}
	
	// Static accessors
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet. Enum valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.lantevel.ilir7band.Audio296510.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/**
	 * Seeds the template that the next EXPAND reads and the playlist that SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio296510_PlaylistManager() {
		super("Audio296510_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled only while no save is in progress, so
		// destroying the service does not flag a save. A running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lantevel.ilir7band.Audio296510.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written before the filename check, so a bad request briefly shows
				// LOADING and then ERROR_LOADING.
				writeStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
				// The default of 86,400,000 ms is 24 hours; passing 0 or a negative value turns
				// the age check off.
				final long maxAge = intent.getLongExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); 
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Any cancel flag wins over the result: a playlist that loaded anyway is
					// dropped, and currentPlaylist keeps its old value.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast ERROR
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast PLAYLIST_LOADED
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Only a fresh, completed load replaces the shared playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(broadcast);
						}
					} else {
						// Broadcast PLAYLIST_NOT_LOADED
						Intent broadcast = new Intent();
						broadcast.setAction("com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcast.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(broadcast);
					}
				} else {
					// Reached when the filename is null or empty, in which case the ERROR
					// broadcast carries no FILENAME extra.
					writeStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast ERROR
					broadcastError(filename, null);
				}
			} else if ("com.lantevel.ilir7band.Audio296510.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				
				// Get the current Template Playlist
				final Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null) {
					final String playlistId = templatePlaylist.id;
					
					// A missing extra leaves its id at 0, so callers pass all four array ids.
					final int filesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
					// With a null filename, "".equals(null) is false, so the flag is read and a
					// later save fails with ERROR_SAVING; with an empty filename the flag is
					// forced to false.
					final boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast ERROR
						broadcastError(null, templatePlaylist.id);
						return;
					} else if (templatePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before expand runs, so a CANCEL
							// arriving in onStartCommand can reach it.
							expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
							if (expander != null) {
								// Read the track resource arrays and expand the template Playlist synchronously
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = templatePlaylist.description;
								expander.imageUrl = templatePlaylist.imageUrl;
								expander.creator = templatePlaylist.creator;
								expander.homepage = templatePlaylist.homepage;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// This check catches a cancel that arrived while expand was running on this
					// worker thread.
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast ERROR
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast PLAYLIST_EXPANDED
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.lantevel.ilir7band.Audio296510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							sendBroadcast(broadcast);
						}
						
						// Optionally save the expanded Playlist
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast ERROR
						broadcastError(null, playlistId);
					}
				} else {
					// With no template to expand, the ERROR broadcast carries neither a filename
					// nor a playlist id.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast ERROR
					broadcastError(null, null);
				}
			} else if ("com.lantevel.ilir7band.Audio296510.PlaylistManager.action.SAVE".equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
				
				// Saves the static playlist; if it is null, savePlaylist writes ERROR_SAVING and
				// broadcasts ERROR.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.lantevel.ilir7band.Audio296510.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do, (this) IntentService is about to stopSelf.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// the worker is still busy with an earlier intent. The super call still queues it, and
		// onHandleIntent then ignores it.
		if (intent != null) {
			if ("com.lantevel.ilir7band.Audio296510.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
