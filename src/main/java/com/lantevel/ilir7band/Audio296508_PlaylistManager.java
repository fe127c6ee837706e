/*
 * Handles playlist requests on a background worker thread. LOAD reads a file and keeps it only if
 * it is not older than a maximum age. EXPAND builds a new playlist from the in-memory one and four
 * string-array resources. SAVE writes the in-memory playlist to a named file. Requests queue in
 * onHandleIntent, while CANCEL is applied immediately in onStartCommand. Progress is stored as a
 * PlaylistStatus in a field and in private preferences for the static readers. Outcomes go out as
 * broadcasts, and a successful load or expand replaces a static playlist that EXPAND and SAVE use
 * as input.
 */
package com.lantevel.ilir7band;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The worker thread takes one queued start Intent at a time, so requests never overlap inside
 * onHandleIntent and run in the order they were sent.
 */
public class Audio296508_PlaylistManager extends IntentService {

    /**
     * Only these four actions are recognised; an Intent with any other action is ignored by
     * onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.lantevel.ilir7band.Audio296508.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lantevel.ilir7band.Audio296508.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lantevel.ilir7band.Audio296508.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lantevel.ilir7band.Audio296508.PlaylistManager.action.CANCEL";

    /**
     * Every reply uses CATEGORY_DEFAULT, and ERROR_BROADCAST covers every failure or cancellation,
     * with the status name under EXTRA_STATUS.
     */
    private static final String NOTIFICATION_PLAYLIST_LOADED = "com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String NOTIFICATION_PLAYLIST_NOT_LOADED = "com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String NOTIFICATION_PLAYLIST_EXPANDED = "com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String NOTIFICATION_PLAYLIST_SAVED = "com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.lantevel.ilir7band.Audio296508.PlaylistManager.broadcast.ERROR";
    
    /**
     * Keys shared by requests and replies; the resource-id keys are read only by the EXPAND
     * branch.
     */
    private static final String EXTRA_STATUS = "com.lantevel.ilir7band.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.lantevel.ilir7band.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Location of the persisted status name written by setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.lantevel.ilir7band.Audio296508.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Static, so every instance in the process sees the same playlist: LOAD and EXPAND replace it
     * on success, setCurrentPlaylist sets it directly, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Marked volatile because the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent) both read and write them.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a CANCEL sets this, no code here resets it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    
    public Audio296508_PlaylistManager() {
        super("Audio296508_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Answers from the preferences rather than the field, so it can be called without a running
     * service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING and EXPANDING both count; any other status, UNKNOWN included, gives false.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * EXPANDING is included because an expand with the save flag finishes by calling savePlaylist.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * UNKNOWN is returned when nothing has been stored; otherwise valueOf maps the stored name
     * back, throwing IllegalArgumentException for a name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sprefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((sprefs != null) && sprefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    sprefs.getString(
                            STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Puts a playlist in place for EXPAND and SAVE without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is not cancelled, because the status is SAVING; any pending or running
     * load or expand is cancelled before the service goes away.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() ||
             expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the main thread as each Intent arrives, before it is queued, which lets CANCEL
     * reach a request the worker is busy with. The Intent still goes to super and is later ignored
     * by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The field is set before the commit, and commit writes synchronously, so a readStatus call
     * made after this returns sees the new name.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        
        // Persist the status so that it can be read through readStatus()
        SharedPreferences sprefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sprefs != null) {
            SharedPreferences.Editor editor = sprefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Uses the status field as it stands, so the caller sets the failure status first; null
     * filename or id values are left out of the Intent.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ERROR_BROADCAST);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            error.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(error);
    }
    
    /**
     * A playlist is returned only for a load that was not cancelled, did not fail and is within
     * the age limit; other outcomes return null and set the status, except a plain cancelled load,
     * which leaves LOADING for the caller.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taking the time before load means a slow read does not make the file look older.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // A cancelled or failed load returns null. A failed load sets ERROR_LOADING.
                if (!loader.isCancelled() &&!loader.hasFailed()) {
                    long dateLastModifiedMillis = loader.timestampMillis;
                    // For example, with maxAgeMillis of 3,600,000 and a file stamped 90 minutes
                    // ago, diff is 5,400,000, which exceeds the limit, so the status becomes STALE
                    // and null is returned.
                    long diff = (now - dateLastModifiedMillis);
                    // A non-positive maximum age disables the staleness check
                    if ((maxAgeMillis > 0) &&
                        ((diff < 0) || (diff > maxAgeMillis))) {
                            setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Listed before the IOException handler because FileNotFoundException is its
                // subclass; this is how a missing file gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * A missing playlist or name gives ERROR_SAVING without writing. Otherwise SAVING is set
     * before the loader is replaced, and that status keeps onDestroy from cancelling the write.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null ||
            playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, /* currentPlaylistId*/ null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);

                Intent saved = new Intent();
                saved.setAction(NOTIFICATION_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, playlistFilename);
                sendBroadcast(saved);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, /* currentPlaylistId*/ null);
            }
        }
    }
    
    /**
     * Every branch first records its in-progress status, so pollers see the work begin before any
     * file or resource is touched.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Default to checking if a playlist is older than one day
                final long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // No loader is created for a null or empty name; the request ends with
                // ERROR_LOADING and an error broadcast.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, /* currentPlaylistId*/ null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                // Check whether loading was cancelled
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                    // A cancel wins even when a fresh playlist was built; the expander test also
                    // catches an expander left cancelled by an earlier EXPAND request.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, /* currentPlaylistId*/ null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(NOTIFICATION_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the static playlist, so a stale or
                            // missing file leaves the previous one in place.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, playlistFilename);
                            sendBroadcast(loaded);
                        }
                    } else {
                        Intent notloaded = new Intent();
                        notloaded.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
                        notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // This tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, including
                        // when the loader failed without throwing.
                        notloaded.putExtra(EXTRA_STATUS, this.status.name());
                        notloaded.putExtra(EXTRA_FILENAME, playlistFilename);
                        sendBroadcast(notloaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works from the in-memory playlist only; no file is read by this branch.
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the current playlist
                final Playlist currentPlaylist = this.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/*playlistFilename*/ null, null);
                    return;
                }
                final String currentPlaylistId = currentPlaylist.id;
                // Absent ids become 0, yet all four go to getStringArray, so callers must pass
                // each resource id.
                final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID,  0);
                final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                // An empty name disables saving here, but a null name does not, and savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(playlistFilename) &&
                    workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist playlist = null;
                // A cancel received before this request began ends it here, before the expander is
                // built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/*playlistFilename*/ null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Read info from the current playlist and pass it to the expander...
                            expander.format = currentPlaylist.format;
                            expander.creator = currentPlaylist.creator;
                            expander.description = currentPlaylist.description;
                            expander.metadata = currentPlaylist.metadata;
                            // The expander builds from the four arrays and the header fields
                            // copied just above; toPlaylist turns its result into the new
                            // playlist.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }
                // Check whether expanding was cancelled
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/*playlistFilename*/ null, currentPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {                        
                        Intent expanded = new Intent();
                        expanded.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the input for later requests, and the
                        // broadcast identifies it by id.
                        Audio296508_PlaylistManager.currentPlaylist = playlist;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(expanded);
                    }
                    // Runs only after the EXPANDED broadcast, and changes the status from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding == true) {
                        savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/*playlistFilename*/ null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the static playlist to the given name; with no playlist or no name,
                // savePlaylist sets ERROR_SAVING and broadcasts the error.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = this.currentPlaylist;
                String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }
}
