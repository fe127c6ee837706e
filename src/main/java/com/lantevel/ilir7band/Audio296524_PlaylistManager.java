/*
 * Runs playlist jobs on a background worker: it loads a saved playlist from a file, expands the
 * current playlist with tracks taken from string-array resources, and saves a playlist back to a
 * file. onHandleIntent picks the job from the intent action, and each outcome is reported by a
 * broadcast that carries the filename or playlist ID as extras. The working playlist lives in a
 * static field that other classes share through getPlaylist and setPlaylist, so an expand or a
 * plain save needs a playlist loaded or set first. Each status change is also written to shared
 * preferences, where the static helpers can read it from any context. Cancel intents are handled
 * in onStartCommand before they are queued, so they can interrupt the job that is already running.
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
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so load,
 * expand and save requests run in the order they were sent.
 */
public class Audio296524_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.lantevel.ilir7band.Audio296524.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.lantevel.ilir7band.Audio296524.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.lantevel.ilir7band.Audio296524.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.lantevel.ilir7band.Audio296524.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a shorter prefix than the action strings. Senders and receivers must use
     * these exact values.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.lantevel.ilir7band.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lantevel.ilir7band.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so the playlist outlives each intent and each service instance within the process.
     * It is replaced only by a successful load or expansion, or by setPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set by a cancel intent on the main thread and read on the worker thread, hence volatile.
     * Nothing in the class clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader fields hold the job in progress, so onStartCommand and onDestroy can
     * cancel it from another thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * In-memory copy of the last status. setStatus mirrors it to shared preferences, and it is
     * read when the NOT_LOADED and error broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio296524_PlaylistManager() {
        super("Audio296524_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String extraStringFilename;
            Playlist newPlaylist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                extraStringFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (extraStringFilename == null || "".equals(extraStringFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(extraStringFilename, null);
                } else {
                    newPlaylist = loadPlaylist(extraStringFilename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // during the load wins over a good result. The expander check also covers an
                    // expander left from an earlier expand request.
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(extraStringFilename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced only on this path of the load
                            // branch.
                            currentPlaylist = newPlaylist;
                            intent2.putExtra(EXTRA_FILENAME, extraStringFilename);
                            sendBroadcast(intent2);
                        }
                    } else {
                        // EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING. If the loader reported failure, the status is
                        // ERROR_LOADING.
                        Intent intent3 = new Intent();
                        intent3.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent3.addCategory("android.intent.category.DEFAULT");
                        intent3.putExtra(EXTRA_STATUS, this.status.name());
                        intent3.putExtra(EXTRA_FILENAME, extraStringFilename);
                        sendBroadcast(intent3);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                newPlaylist = currentPlaylist;
                if (newPlaylist != null) {
                    boolean saveAfterExpanding;
                    String playlistId = newPlaylist.id;
                    // All four IDs must name string arrays. A missing extra defaults to 0, and
                    // that value is passed straight to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    extraStringFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test and reads the flag. savePlaylist then
                    // rejects the null name and broadcasts ERROR_SAVING after the EXPANDED
                    // broadcast.
                    if (!"".equals(extraStringFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } else {
                        saveAfterExpanding = false;
                    }
                    Playlist newPlaylist2 = null;
                    // A cancel received before expansion starts ends the request at once, and the
                    // shared playlist is left unchanged.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylist.id);
                        return;
                    } else if (newPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Storing the expander in the field lets a concurrent cancel reach it
                            // while expand runs.
                            this.playlistExpander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
                            if (this.playlistExpander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                                // The expander receives the current playlist's metadata, so the
                                // built playlist keeps its creator, homepage, description and
                                // image.
                                playlistExpander.creator = newPlaylist.creator;
                                playlistExpander.homepage = newPlaylist.homepage;
                                playlistExpander.description = newPlaylist.description;
                                playlistExpander.imageUrl = newPlaylist.imageUrl;
                                newPlaylist2 = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If no expander was created (for example, no resources), the null result
                    // falls through to ERROR_EXPANDING rather than to a cancel.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (newPlaylist2 != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist2 != null) {
                                Intent intent4 = new Intent();
                                intent4.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent4.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = newPlaylist2;
                                intent4.putExtra(EXTRA_PLAYLIST_ID, newPlaylist2.id);
                                sendBroadcast(intent4);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers hear of the
                            // expansion before the SAVED or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist2, extraStringFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared. If none was loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeded and the file is fresh enough; otherwise it
     * returns null. The reason is left in status: ERROR_LOADING, STALE or NOT_FOUND. After a
     * cancel without failure, status stays LOADING until the caller replaces it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (this.playlistLoader != null) {
            try {
                // The time is taken before the load, so a file's age is measured from the start of
                // the request.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    if (this.playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = now - this.playlistLoader.timestampMillis;
                // A maxAge of zero or less turns the age check off. With a one-day limit
                // (86400000), a file saved 3600000 ms ago is FRESH, while one saved 90000000 ms
                // ago is STALE. A timestamp in the future gives a negative age and also counts as
                // STALE.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    newPlaylist = this.playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns. Mode 0 keeps the file private to the app.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.lantevel.ilir7band.Audio296524.PlaylistManager", 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * A key that was never written yields UNKNOWN. Otherwise the stored name goes through valueOf,
     * so it must be the exact name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.lantevel.ilir7band.Audio296524.PlaylistManager", 0);
        return (sharedPrefs == null || !sharedPrefs.contains("STATUS")) ? status : PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * These helpers read the persisted status rather than the field, so callers need only a
     * context, not the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Callers can use this to hold off changing the shared playlist while it may still be written
     * or replaced.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, the expander through
                    // its cancel method. The worker sees this through isCancelled checks.
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf ends the service, which also drops intents still waiting in the
                // IntentService queue.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued. onHandleIntent later receives it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise, a loader that is still pending or
        // running is marked cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isPending() && !this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only an expander that is still pending or running is cancelled.
        if (!(this.playlistExpander == null || (!this.playlistExpander.isRunning() && !this.playlistExpander.isPending()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(Playlist newPlaylist, String filename) {
        // A missing playlist or a null or empty filename skips saving and goes straight to
        // ERROR_SAVING. The error broadcast then carries whatever filename was given.
        if (newPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a concurrent cancel now targets this save job, not
            // an earlier load.
            this.playlistLoader = new Playlist.PlaylistLoader(newPlaylist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or when save throws an IOException. The SAVED branch returns
        // before this line.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra is read from the field at send time, so each caller sets the error status
     * first. The filename and ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent2 = new Intent();
        intent2.setAction(BROADCAST_ERROR);
        intent2.addCategory("android.intent.category.DEFAULT");
        intent2.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent2.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent2);
    }

    /**
     * Returns the shared instance itself; no copy is made, so changes through it affect later
     * saves and expands.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Other components can install a playlist here for ACTION_SAVE or ACTION_EXPAND to act on.
     */
    static void setPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
}
