package com.lantevel.ilir7band;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is caught earlier in onStartCommand, on the main thread, so it does not wait behind a queued
 * job.
 */
public class Audio296523_PlaylistManager extends IntentService  {

	/**
	 * Shared by every instance in the process and never persisted. A new process starts with null
	 * until a LOAD succeeds or setPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio296523_PlaylistManager() {
		super("Audio296523_PlaylistManager");
	} // end Audio296523_PlaylistManager()

	
	static Playlist getPlaylist() {
		return currentPlaylist;
	} // end getPlaylist()

	
	/**
	 * Returns null if the read was cancelled or stopped, or the file is stale, missing or
	 * unreadable. The status says which, except after a cancel or stop, where it stays as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// Taken before the read, so the time spent reading does not add to the file's age.
				long currentTime = System.currentTimeMillis();
				loader.load(Audio296523_PlaylistManager.this, filename);
				if ( loader.isCancelled() || loader.hasFailed() ) {
					// Playlist loading was stopped prematurely.
					// We don't want to use the playlist in that case.
					if ( loader.hasFailed() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long playlistAge = currentTime - loader.timestampMillis;
					// A maxAge of zero or less turns the age check off. A timestamp in the future
					// gives a negative age and counts as stale. With the default of 86,400,000 ms,
					// a file written 90,000,000 ms ago is STALE.
					if ( maxAge > 0 &&
						 ( playlistAge < 0 ||
						   playlistAge > maxAge )
					   ) {
						// Playlist is more than maxAge old.
						// We can't use it.
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.toPlaylist(Audio296523_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} // end if
				} // end if
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // end try
		} // end if
		
		return p;
	} // end loadPlaylist()

	
	/**
	 * Reads the persisted status, so other components can query it without a handle to the running
	 * service. Stored names must match PlaylistStatus constants; renaming one makes valueOf throw
	 * for an old stored value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.lantevel.ilir7band.Audio296523.PlaylistManager", 0);
        if ( prefs != null &&
             prefs.contains("STATUS") ) {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } // end if
		return status;
	} // end getStatus()
	
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} // end setPlaylist()
	
	
	/**
	 * Reuses the loader field so that cancellation reaches the writer too. A null playlist or a
	 * null or empty filename reports ERROR_SAVING without writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist == null ||
			 filename == null ||
			 "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader != null ) {
				try {
					loader.save(Audio296523_PlaylistManager.this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} // end try
			} // end if
		} // end if
	} // end savePlaylist()
	
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.lantevel.ilir7band.Audio296523.PlaylistManager", 0);
        if ( prefs != null ) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if ( editor != null ) {
        		editor.putString("STATUS", newStatus.name());
        		editor.commit();
        	} // end if
        } // end if
	} // end setStatus()
	
	
	/**
	 * The STATUS extra comes from the status field, so setStatus must run before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS",  status.name());
		if ( filename != null ) {
			broadcastIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
		} // end if
		if ( playlistId != null ) {
			broadcastIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		} // end if
		sendBroadcast(broadcastIntent);
	} // end broadcastError()
	

	static boolean isExpanding(ContextWrapper context) {
		return ( getStatus(context) == PlaylistStatus.EXPANDING ? true : false );
	} // end isExpanding()
	
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( status == PlaylistStatus.LOADING ||
				 status == PlaylistStatus.EXPANDING ? true : false );
	} // end isLoading()
	
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( status == PlaylistStatus.SAVING ||
				 status == PlaylistStatus.EXPANDING ? true : false );
	} // end isSaving()
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	} // end onCreate()
	
	
	@Override
	public void onDestroy() {
		// A running save is left to finish writing; only a load is cancelled here.
		if ( status != PlaylistStatus.SAVING ) {
			// If we are in the process of loading yet another playlist,
			// we need to tell the loader to stop what it is doing ASAP.
			if ( loader != null ) {
				if ( loader.isPending() ||
					 loader.isRunning() ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} // end if
			} // end if
		} // end if

		// If we are in the process of expanding the current playlist,
		// we need to tell the expander to stop what it is doing ASAP.
		if ( expander != null &&
			 ( expander.isPending() ||
			   expander.isRunning() ) ) {
			expander.cancel();
		} // end if
							
		super.onDestroy();
	} // end onDestroy()
	
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( "com.lantevel.ilir7band.Audio296523.PlaylistManager.action.LOAD".equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if ( filename == null ||
					 "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = null;
					p = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if ( cancelled ||
					     ( loader != null &&
							 loader.isCancelled() ) ||
						 ( expander != null &&
						   expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ( p == null ) {
						// The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS",  status.name());
						broadcastIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						if ( p != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so a receiver calling getPlaylist gets the
							// new playlist.
							Audio296523_PlaylistManager.currentPlaylist = p;
							broadcastIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						} // end if
					} // end if
				} // end if
			} else if ( "com.lantevel.ilir7band.Audio296523.PlaylistManager.action.EXPAND".equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = Audio296523_PlaylistManager.currentPlaylist;
				// Captured before p is replaced or cleared, so the error broadcasts below still
				// carry the original id.
				String playlistIdentifier = null;
				if ( p != null ) {
					playlistIdentifier = p.id;
					// List of files to expand.
					final int filesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", 0);
					// List of file titles.
					final int titlesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", 0);
					// List of files descriptions.
					final int descResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					// List of track types.
					final int typesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// Filename to use for saving the generated playlist.
					final String filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
					// Whether or not we should save the expanded playlist somewhere.
					final boolean save = ( !"".equals(filename) &&
										   intent.getBooleanExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? true : false );
	
					if ( cancelled ) {
						// We were told to cancel this long running operation a while back.
						// Not much we can do now. :(
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						p = null;
						return;
					} else if ( p == null ) {
						p = null;
					} else {
						Resources res = getResources();
						if ( res == null ) {
							// Very odd, but it could happen...
							p = null;
						} else {
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if ( expander != null ) {
								// All four resource ids must be supplied. 0 is never a valid
								// resource id, and getStringArray throws for it.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(typesResId);
								// The expanded playlist keeps the metadata of the playlist it
								// replaces.
								expander.description = p.description;
								expander.creator = p.creator;
								expander.date = p.date;
								expander.source = p.source;
								p = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								p = null;
							} // end if
						} // end if
					} // end if

					// A cancel during expansion wins over a result. The expanded playlist is
					// dropped and currentPlaylist is left unchanged.
					if ( expander != null &&
						 expander.isCancelled() ) {
						p = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdentifier);
					} else if ( p == null ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdentifier);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if ( p != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lantevel.ilir7band.Audio296523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio296523_PlaylistManager.currentPlaylist = p;
							broadcastIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(broadcastIntent);
						} // end if
						// Runs after PLAYLIST_EXPANDED is sent, so that broadcast comes first. The
						// final status then becomes SAVED or ERROR_SAVING.
						if ( save ) {
							savePlaylist(p, filename);
						} // end if
					} // end if
				} else {
					// No playlist has been loaded yet.
					p = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // end if
			} else if ( "com.lantevel.ilir7band.Audio296523.PlaylistManager.action.SAVE".equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
				savePlaylist(Audio296523_PlaylistManager.currentPlaylist, filename);
			} else if ( "com.lantevel.ilir7band.Audio296523.PlaylistManager.action.CANCEL".equals(action) ) {
				// STUB
			} // end if
		} // end if
	} // end onHandleIntent()


	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null &&
			 "com.lantevel.ilir7band.Audio296523.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			// Read by the worker in onHandleIntent. Once set, it stays true for the life of this
			// instance.
			cancelled = true;
			if ( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} // end if
			if ( expander != null ) {
				expander.cancel();
			} // end if
			// onDestroy then runs and quits the worker's looper, so intents still queued are not
			// handled.
			stopSelf();
		} // end if
       // The CANCEL intent is still passed on and queued like any other; onHandleIntent does
       // nothing for it.
       return super.onStartCommand(intent, flags, startId);
    } // end onStartCommand()

} // end com.lantevel.ilir7band.Audio296523_PlaylistManager
