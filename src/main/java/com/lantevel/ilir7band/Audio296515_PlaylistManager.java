/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast whose action names the result. Each request records a
 * PlaylistStatus through setStatus, which keeps it in a field and in private SharedPreferences, so
 * other components can query it through the static helpers without binding to the service. The
 * static currentPlaylist links the requests: a successful LOAD or EXPAND stores its result there,
 * and EXPAND and SAVE read it, so one of them needs a playlist put there first by an earlier LOAD
 * or through setCurrentPlaylist. A CANCEL intent is handled on the main thread in onStartCommand,
 * where it flags the running loader and expander to stop.
 */
package com.lantevel.ilir7band;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296515_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared with callers of the static accessors and outlives any one service
	 * instance while the process lives; a playlist loaded by one run can be expanded or saved by a
	 * later one.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last given to setStatus; broadcastError reads it, so the status must be
	 * set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared on this instance, so later LOAD and EXPAND requests that
	 * reach their cancellation checks here are reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate()
    {
        super.onCreate();
    }
	
	/**
	 * Stops a load that is still running or pending when the service goes away, but leaves the
	 * loader alone while status is SAVING so a save in progress is not marked cancelled; an active
	 * expander is cancelled either way.
	 */
	@Override
	public void onDestroy()
    {
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
		{
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
    }

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still busy. The CANCEL intent is still passed to super and queued, but
	 * onHandleIntent matches no branch for it and ignores it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
	        if ("com.lantevel.ilir7band.Audio296515.PlaylistManager.action.CANCEL".equals(action))
	        {
	        	// we need to stop everything we are doing
	        	cancelled = true;
	    	    if (store != null)
	    	    {
	    	    	store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	    }
	    	    if (expander != null)
	    	    {
	    	    	expander.cancel();
	    	    }
	    		// After flagging the active work, stopSelf asks the service to stop; onDestroy
	    		// then cancels whatever is still running or pending.
	    		stopSelf();
	        }		
		}
	
        return super.onStartCommand(intent, flags, startId);
    }
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving here, so this returns true during an expansion as well as a
	 * save.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading, so isLoading and isSaving are both true while an expansion
	 * runs.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	
	
	/**
	 * Reads the status last committed by the service, from any component's context; before any
	 * status has been stored the key is absent and UNKNOWN is returned. The prefs file name and
	 * key must match those in setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.lantevel.ilir7band.Audio296515.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
        	myStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return myStatus;
	}
	
	/**
	 * Updates the field first, then commit() writes synchronously, so the stored value is in place
	 * before any broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus myStatus)
	{
		status = myStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.lantevel.ilir7band.Audio296515.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		editor.putString("STATUS", myStatus.name());
        		editor.commit();
        	}
        }		
	}

	public Audio296515_PlaylistManager()
	{
		super("Audio296515_PlaylistManager");
	}

	/**
	 * Writes the playlist to filename through a new loader and broadcasts PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException from save all fall
	 * through to ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the field so CANCEL can reach it; onDestroy leaves it alone while status is
			// SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null)
			{
				return;
			}
		
			try
			{
				store.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
		        Intent intent = new Intent();
		        intent.setAction("com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
		
		        sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// error condition - can't save playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	        
	}
	
	/**
	 * Returns the playlist only when the load completes and its stored timestamp passes the age
	 * check; every other outcome returns null and leaves a status explaining why. A missing file
	 * maps to NOT_FOUND and any other IOException to ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxage)
	{
		Playlist playlist = null;
		// Kept in the field so a CANCEL arriving during the load can flag this loader.
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				// Taken before loading, so time spent reading the file does not add to the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled or failed load returns null. A cancelled one leaves the status the
				// caller set, LOADING; a failed one sets ERROR_LOADING.
				if (!store.isCancelled() && !store.hasFailed())
				{
					long age = now - store.timestampMillis;
					// A maxage of zero or less disables the check. Example: now 90,000,000 and a
					// timestamp of 1,000,000 give an age of 89,000,000 ms, over the default
					// 86,400,000, so the result is STALE; a timestamp later than now gives a
					// negative age, also STALE.
					if (maxage > 0 && (age < 0 || age > maxage))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// we loaded the playlist, and it's not too old
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					
				}
				else if (store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return playlist;
	}
	
	/**
	 * Sends ERROR with the current status as the reason, adding filename and playlist id only when
	 * given, so each caller sets its error status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        // send a broadcast telling people about the error
        Intent intent = new Intent();
        intent.setAction("com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
        	intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
	}

	/**
	 * Handles one queued LOAD, EXPAND or SAVE on the worker thread; any other action does nothing.
	 * Each branch sets its in-progress status before working and ends with a success broadcast or
	 * an ERROR broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		String filename = null;
		String playlistId = null;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.lantevel.ilir7band.Audio296515.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, which is 24 hours; a caller can pass zero or less to
				// accept a playlist of any age.
				long maxage = intent.getLongExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); 
				if (filename == null || "".equals(filename))
				{
					// error condition - can't load file without filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxage);
					// Checked before the result, so a cancelled load is reported as
					// CANCELLED_LOADING even if a playlist came back. The expander test also sees
					// an expander left from an earlier EXPAND on this instance.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					}					
					else if (playlist == null)
					{					
						// send a broadcast to let listeners know that we didn't load the playlist 
				        Intent i = new Intent();
				        i.setAction("com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        i.addCategory(Intent.CATEGORY_DEFAULT);
				        // STATUS tells listeners why the load failed: STALE, NOT_FOUND or
				        // ERROR_LOADING.
				        i.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS", status.name());
				        i.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
				        sendBroadcast(i);
					}
					else
					{
						// Send a broadcast to let listeners know that we just loaded the playlist
						if (playlist != null)
						{
					        Intent i = new Intent();
					        i.setAction("com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        i.addCategory(Intent.CATEGORY_DEFAULT);
					        // Only a fresh playlist replaces the shared current playlist, and it
					        // does so before the broadcast, so a receiver calling
					        // getCurrentPlaylist sees it.
					        Audio296515_PlaylistManager.setCurrentPlaylist(playlist);
					        i.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(i);
						}	
					}
				}
			}
			else if ("com.lantevel.ilir7band.Audio296515.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the shared current playlist, so an earlier LOAD or
				// setCurrentPlaylist must have supplied one.
				Playlist p = Audio296515_PlaylistManager.getCurrentPlaylist();
				boolean save = false;
				if (p == null)
				{
					// error condition - no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlistId = p.id;	// in case we have to report an error
					// Each id defaults to 0 when its extra is absent; the four arrays are passed
					// to expand in this order.
					int fileRes = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleRes = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descRes = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typeRes = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, so SAVE_AFTER_EXPANDING is still
					// read; savePlaylist then meets the null name and reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						save = intent.getBooleanExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// A CANCEL that arrived before this point reports and returns at once, so no
					// expander is built and nothing below runs.
					if (cancelled)
					{
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}					
					else if (p != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// Stored in the field before expand runs so a CANCEL or onDestroy
							// during expansion can stop it; it takes the current playlist's id and
							// title, and the lines below copy its other details.
							expander = new Playlist.PlaylistExpander(p.id,  p.title);
							if (expander != null)
							{
								String[] f = r.getStringArray(fileRes);
								String[] t = r.getStringArray(titleRes);
								String[] d = r.getStringArray(descRes);
								String[] tt = r.getStringArray(typeRes);
								
								// populate the expander with the playlist details
								expander.creator = p.creator;
								expander.location = p.location;
								expander.description = p.description;
								expander.imageUrl = p.imageUrl;
								playlist = expander.expand(f, t, d, tt).build();						
							}
						}
					}
					
					// Cancellation is tested before the null result, so an interrupted expansion
					// is reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled())
					{
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}					
					else if (playlist == null)
					{
						// error condition - expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{	
						setStatus(PlaylistStatus.EXPANDED);
						// Send a broadcast to let listeners know that we just expanded the playlist
						if (playlist != null)
						{
					        Intent i = new Intent();
					        i.setAction("com.lantevel.ilir7band.Audio296515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        i.addCategory(Intent.CATEGORY_DEFAULT);
					        // The expanded playlist replaces the shared current one before the
					        // broadcast, so a later SAVE writes the expanded version.
					        Audio296515_PlaylistManager.setCurrentPlaylist(playlist);
					        i.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        sendBroadcast(i);
						}
						
						// Runs after EXPANDED is broadcast and moves status through SAVING to
						// SAVED or ERROR_SAVING, each with its own broadcast.
						if (save)
						{
							savePlaylist(playlist, filename);
						}
					}
				}
			}
			else if ("com.lantevel.ilir7band.Audio296515.PlaylistManager.action.SAVE".equals(action))
			{
				// Writes the shared current playlist; savePlaylist reports ERROR_SAVING when there
				// is none or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
				playlist = Audio296515_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist, filename);
			}
		}		
	}	
}
