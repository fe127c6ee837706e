/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a broadcast. onHandleIntent picks the branch by action. A load reads a file through
 * Playlist.PlaylistLoader and rejects it if it is too old. An expand builds a new playlist from
 * the static currentPlaylist and four string-array resources. A save writes currentPlaylist to a
 * file. Every step also writes a PlaylistStatus name to private shared preferences, so the static
 * query helpers can read progress from any component. Cancel requests are handled in
 * onStartCommand, which sets flags on the loader and expander that the worker is using.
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

public class Audio296509_PlaylistManager	extends IntentService
{
	// ****************************************************************
	// *
	// * Playlist-related constants
	// *
	// ****************************************************************


	// Preference-related constants...
	//
	public static final  String	PLAYLIST_MANAGER_PREF_KEY     = "com.lantevel.ilir7band.Audio296509.PlaylistManager";
    /**
     * Key under which setStatus stores PlaylistStatus.name() and getStatus reads it back.
     */
    public static final  String	PLAYLIST_MANAGER_STATUS_KEY	  = "STATUS";


    // Default duration threshold...
    //
    public static final  long	DEFAULT_MAX_AGE_MILLISECS	  = 86400000;      // 24 hours


	// IntentService actions and broadcasts...
	//
	public static final  String	ACTION_LOAD_PLAYLIST	          = "com.lantevel.ilir7band.Audio296509.PlaylistManager.action.LOAD";
	public static final  String	ACTION_EXPAND_PLAYLIST	          = "com.lantevel.ilir7band.Audio296509.PlaylistManager.action.EXPAND";
	public static final  String	ACTION_SAVE_PLAYLIST	          = "com.lantevel.ilir7band.Audio296509.PlaylistManager.action.SAVE";
	public static final  String	ACTION_CANCEL_THREAD              = "com.lantevel.ilir7band.Audio296509.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast below is sent with CATEGORY_DEFAULT. The playlist is identified by
	 * EXTRA_FILENAME for load and save results, and by EXTRA_PLAYLIST_ID for expand results.
	 */
	public static final  String BROADCAST_PLAYLIST_LOADED          = "com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final  String BROADCAST_PLAYLIST_NOT_LOADED       = "com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final  String BROADCAST_PLAYLIST_EXPANDED         = "com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final  String BROADCAST_PLAYLIST_SAVED            = "com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final  String BROADCAST_ERROR				        = "com.lantevel.ilir7band.Audio296509.PlaylistManager.broadcast.ERROR";

	// IntentService extras...
	//
	public static final  String EXTRA_MAX_AGE_MILLISECS    	  = "com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries PlaylistStatus.name(), read from the status field at the time of sending.
	 */
	public static final  String EXTRA_STATUS				  = "com.lantevel.ilir7band.PlaylistManager.extra.STATUS";
    public static final  String EXTRA_FILENAME                = "com.lantevel.ilir7band.PlaylistManager.extra.FILENAME";
    /**
     * Array resource ids read with getIntExtra, which gives 0 when an extra is absent.
     */
    public static final  String EXTRA_FILES_RES_ID            = "com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID";
    public static final  String EXTRA_TITLES_RES_ID           = "com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID";
    public static final  String EXTRA_DESCRIPTIONS_RES_ID     = "com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final  String EXTRA_TRACK_TYPES_RES_ID      = "com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final  String EXTRA_PLAYLIST_ID			  = "com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID";
    public static final  String EXTRA_SAVE_AFTER_EXPANDING    = "com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	// ****************************************************************
	// *
	// * Instance variables
	// *
	// ****************************************************************


    // Current playlist and the state of the running load, expand or save...
    //
    private static       Playlist             			currentPlaylist   = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile     Playlist.PlaylistLoader		playlistLoader    = null;
    private volatile     Playlist.PlaylistExpander		playlistExpander  = null;
    /**
     * Set only in onStartCommand and never cleared in this class. Once true, every later load or
     * expand handled by this instance takes its cancelled path.
     */
    private volatile     boolean             			cancelled 	      = false;
    /**
     * In-memory copy of the last value given to setStatus. broadcastError and the NOT_LOADED
     * broadcast read it.
     */
    private volatile     PlaylistStatus       			status            = PlaylistStatus.UNKNOWN;


	// ****************************************************************
	// *
	// * Code
	// *
	// ****************************************************************


    // Zero-argument constructor, since IntentService requires
    // a name for its worker thread...
    //
    public   Audio296509_PlaylistManager()
    {
    	super("Audio296509_PlaylistManager");
    }

    // [static] getCurrentPlaylist()
    //
    static
    Playlist   getCurrentPlaylist()			{ return currentPlaylist; }


    // loadPlaylist()
    //
    // Synchronous load of a playlist...
    //
    private
    Playlist   loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns null when the load is cancelled, fails, is stale, or the file is missing or
		// unreadable. A cancel without an exception leaves the status unchanged.
		Playlist  newPlaylist = null;

		// Kept in the field rather than a local so that a cancel or onDestroy can mark this loader
		// as cancelled while load() runs.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {

			try {
				// The time is taken before the load, so the age is measured from when the request
				// began.
				long    currTime = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// Skip a cancelled or failed load; otherwise a playlist
				// older than maxAgeMillis (or dated in the future) is
				// stale...
				//
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					;

				else {
					// Worked example: maxAgeMillis 86400000 and a file stamped 25 hours earlier
					// give diff 90000000, which exceeds the limit, so the status is STALE. A
					// maxAgeMillis of 0 or less turns the age check off.
					long diff = currTime -
							    playlistLoader.timestampMillis;

					if ((maxAgeMillis > 0) && ((diff < 0) ||
                                               (diff > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}

					else {
						newPlaylist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}

			catch (FileNotFoundException fNFEx) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (newPlaylist);
    }

    // [static] getStatus()
    //
    // Reads the last status stored in the shared preferences.
    //
    static
    PlaylistStatus  getStatus(ContextWrapper appContext)
    {
    	// Falls back to UNKNOWN when nothing has been stored yet.
    	PlaylistStatus  stat = PlaylistStatus.UNKNOWN;
        SharedPreferences   prefs;

    	if (((prefs = appContext.getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, Context.MODE_PRIVATE)) != null) &&
    		                 prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
    		// Enum valueOf throws IllegalArgumentException for a string that is not a constant
    		// name. setStatus only ever writes name() values.
    		stat = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_KEY,
    				                                      PlaylistStatus.UNKNOWN.name()));
    	}

    	return (stat);
    }

    // isExpanding()
    //
    static
    boolean    isExpanding(ContextWrapper appContext)
    {
    	return (getStatus(appContext) == PlaylistStatus.EXPANDING);
    }

    // isLoadingOrExpanding()
    //
    static
    boolean    isLoadingOrExpanding(ContextWrapper appContext)
    {
    	PlaylistStatus   status = getStatus(appContext);

    	// Reads the persisted status rather than the instance field, so it works from any
    	// component without a reference to the service.
    	return ((status == PlaylistStatus.LOADING)   ||
    		    (status == PlaylistStatus.EXPANDING));
    }

    // isSavingOrExpanding()
    //
    static
    boolean   isSavingOrExpanding(ContextWrapper appContext)
    {
    	PlaylistStatus   status = getStatus(appContext);

    	return ((status == PlaylistStatus.SAVING)    ||
    		    (status == PlaylistStatus.EXPANDING));
    }

    // [static] setCurrentPlaylist()
    //
	static
	void       setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	// savePlaylist()
	//
	private
	void     savePlaylist(Playlist playlistToSave, String filename)
	{
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING path at
		// the end.
		if ((playlistToSave != null) && (filename != null) && (! "".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy sees this loader. While the status is SAVING,
			// onDestroy leaves it alone.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

	    		// Tell the broadcast receiver that the playlist has been saved...
                //
				Intent  intent = new Intent();

				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				sendBroadcast(intent);
				// Returning here keeps a successful save from falling through to the error
				// broadcast below.
				return;
		    }

			catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
		}

		// Reached on invalid input or on an IOException. The error broadcast carries ERROR_SAVING,
		// and the filename may be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// setStatus()
	//
	private
	void    setStatus(PlaylistStatus   status)
	{
		SharedPreferences        prefs;
	    SharedPreferences.Editor prefsEditor;

	    // The field is set before the preferences write, so broadcastError reports this status
	    // even if no preferences are returned.
	    this.status = status;

		if (((prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_KEY, Context.MODE_PRIVATE)) != null) &&
		    ((prefsEditor = prefs.edit()) != null)) {

			prefsEditor.putString(PLAYLIST_MANAGER_STATUS_KEY,
						  	      status.name());
			// commit() writes synchronously. The new status is therefore readable through
			// getStatus before any broadcast that follows this call.
			prefsEditor.commit();
		}
	}

	// broadcastError()
	//
	private
	void    broadcastError(String  filename, String  playlistId)
	{
		Intent    intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers learn the cause here, for example CANCELLED_LOADING or ERROR_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}


	// ********** Overridden Service methods ****************************


	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public
	void  onCreate()
	{
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public
	void  onDestroy()
	{
	    // Outside SAVING, a running loader is marked cancelled through its state field.
	    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {

		    if (playlistLoader.isRunning()) {
			    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
	    }

	    // An expander that is pending or running is cancelled so the expand branch reports
	    // CANCELLED_EXPANDING.
	    if ((playlistExpander != null) &&
	        (playlistExpander.isPending() || playlistExpander.isRunning())) {
	    	playlistExpander.cancel();
	    }

	    super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected
	void  onHandleIntent(Intent intent)
	{
		boolean  saveAfterExpanding = false;

		if (intent != null) {

			String  action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				// LOADING is persisted before the filename is checked, so getStatus reports it
				// even for a request that then fails.
				setStatus(PlaylistStatus.LOADING);

				String  filename     = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than 24 hours counts as stale.
				long    maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						                                   DEFAULT_MAX_AGE_MILLISECS);

				if ((filename != null) && (! "".equals(filename))) {

					Playlist  playlist = loadPlaylist(filename, maxAgeMillis);

					// The load counts only if none of three things happened: the service-wide
					// cancel flag is set, the loader was cancelled, or an expander left over from
					// an earlier expand in this instance was cancelled.
					if ((! cancelled) &&
						((playlistLoader == null) || (! playlistLoader.isCancelled())) &&
						((playlistExpander == null) || (! playlistExpander.isCancelled()))) {

						if (playlist != null) {

							// Tell the broadcast receiver that the playlist has been loaded...
							//
							Intent  loadedIntent = new Intent();

							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(loadedIntent);
						}

						else {
							Intent  notLoadedIntent = new Intent();

							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(notLoadedIntent);
						}
					}

					else {
						// CANCELLED_LOADING overwrites whatever status loadPlaylist recorded,
						// including FRESH.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}

				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Read into a local so that a setCurrentPlaylist call during the expand does not
				// change the source halfway through.
				Playlist  source = currentPlaylist;

				if (source != null) {

					String  playlistId         = source.id;
					int     filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int     titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int     descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int     trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String  filename           = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test because "".equals(null) is false. In that
					// case savePlaylist later reports ERROR_SAVING.
					if ((! "".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}

					Playlist  expanded;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						expanded = null;
					}

					else {
						Resources  resources = getResources();

						if (resources != null) {

							// Stored in the field so onStartCommand or onDestroy can cancel it
							// during expand().
							playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);

							if (playlistExpander != null) {
								String[]  files        = resources.getStringArray(filesResId);
								String[]  titles       = resources.getStringArray(titlesResId);
								String[]  descriptions = resources.getStringArray(descriptionsResId);
								String[]  trackTypes   = resources.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander  expander = playlistExpander;

								expander.creator    = source.creator;
								expander.homepage   = source.homepage;
								expander.description = source.description;
								expander.imageUrl   = source.imageUrl;

								// The source's creator, homepage, description and image are copied
								// across first, so the expanded playlist keeps them.
								expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}

							else {
								expanded = null;
							}
						}

						else {
							expanded = null;
						}
					}

					// A cancel that arrived during expand() is reported here. The check is skipped
					// when the cancel was already reported before expanding, which avoids a second
					// error broadcast.
					if ((status != PlaylistStatus.CANCELLED_EXPANDING) &&
						(playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the broadcast receiver that the playlist has been expanded...
						//
						Intent  expandedIntent = new Intent();

						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

						sendBroadcast(expandedIntent);

						// Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
						// before SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}

					else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

				else {
					// Expanding needs a current playlist, so without one only an error with no ids
					// is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again itself once its input checks pass.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			// ACTION_CANCEL_THREAD is handled in onStartCommand()...
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public
	int  onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the loader or expander while the worker is still busy with an earlier intent. The cancel
		// intent is still passed to super, but onHandleIntent has no branch for it.
		if ((intent != null) && ACTION_CANCEL_THREAD.equals(intent.getAction())) {

			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stopping the service leads to onDestroy, which runs its own cancellation checks.
			stopSelf();
		}

		return (super.onStartCommand(intent, flags, startId));
	}
}
