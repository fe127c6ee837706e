/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist to a file. The result of a
 * successful load or expansion goes into a static field that the rest of the app reads through the
 * static accessors. Each step's outcome is written as a status name to SharedPreferences, where
 * the static query helpers read it back, and is also announced by a broadcast carrying the file
 * name, playlist id or status. A CANCEL request is caught in onStartCommand, on the main thread,
 * so it can flag the tasks the worker is running at that moment.
 */
package com.lantevel.ilir7band;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296521_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service; it is replaced only after a load or expansion
     * succeeds and is not cancelled, and it is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because onStartCommand and onDestroy reach into the current tasks from the main
     * thread to cancel them while the worker is running them.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Only ever set to true in this class, so once CANCEL arrives, every later LOAD or EXPAND
     * handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string is always written by
     * setStatus as an enum name, which valueOf can turn back into a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lantevel.ilir7band.Audio296521.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each helper reads SharedPreferences again, so it sees whatever status the worker last
     * committed, even from a component that did not start the request.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    public Audio296521_PlaylistManager() {
        super("Audio296521_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when it exists, is pending or running, and the status is
        // not SAVING, so a save still in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.fileTask == null || !(this.fileTask.isPending() || this.fileTask.isRunning()))) {
            this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null && (this.expandTask.isRunning() || this.expandTask.isPending())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so the stored status is in place before the broadcast that
     * follows; the in-memory field is updated first because broadcastError reads it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.lantevel.ilir7band.Audio296521.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null unless the file loads, is not cancelled and is fresh enough, with the reason
     * left in the status; if the loader is cancelled without failing, the status stays LOADING and
     * the caller detects the cancellation.
     */
    private Playlist loadPlaylist(String inputFileName, long maxAgeMillsecs) {
        Playlist loadedPlaylist = null;
        this.fileTask = new Playlist.PlaylistLoader();
        if (this.fileTask != null) {
            try {
                long curTime = System.currentTimeMillis();
                this.fileTask.load(this, inputFileName);
                if (!(this.fileTask.isCancelled() || this.fileTask.hasFailed())) {
                    // The time is taken before the load starts. With the default limit of 86400000
                    // and a file stamped 90000000 ms earlier, age exceeds the limit, so the status
                    // becomes STALE and null is returned; a timestamp in the future gives a
                    // negative age, which also counts as stale.
                    long age = curTime - this.fileTask.timestampMillis;
                    // A limit of zero or less turns off the age check entirely.
                    if (maxAgeMillsecs <= 0 || (age >= 0 && age <= maxAgeMillsecs)) {
                        loadedPlaylist = this.fileTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING; an IOException
     * also falls through to that same error ending, because the success path returns early.
     */
    private void savePlaylist(Playlist playlist, String outputFileName) {
        if (!(playlist == null || outputFileName == null || "".equals(outputFileName))) {
            setStatus(PlaylistStatus.SAVING);
            this.fileTask = new Playlist.PlaylistLoader(playlist);
            if (this.fileTask == null) {
                return;
            }
            try {
                this.fileTask.save(this, outputFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory("android.intent.category.DEFAULT");
                saved.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", outputFileName);
                sendBroadcast(saved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFileName, null);
    }

    /**
     * Puts the current status field into the broadcast, so callers must call setStatus first; the
     * file name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String failedFileName, String failedPlaylistId) {
        Intent failed = new Intent();
        failed.setAction("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.ERROR");
        failed.addCategory("android.intent.category.DEFAULT");
        failed.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS", this.status.name());
        if (failedFileName != null) {
            failed.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", failedFileName);
        }
        if (failedPlaylistId != null) {
            failed.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID", failedPlaylistId);
        }
        sendBroadcast(failed);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Key of the file-name extra, shared by the LOAD, EXPAND and SAVE requests.
        String str = "com.lantevel.ilir7band.PlaylistManager.extra.FILENAME";
        if (intent != null) {
            String action = intent.getAction();
            String newFileName;
            Playlist loadedPlaylist;
            Intent fail;
            if ("com.lantevel.ilir7band.Audio296521.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                newFileName = intent.getStringExtra(str);
                // With no extra, the limit is 86400000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (newFileName == null || "".equals(newFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(newFileName, null);
                } else {
                    loadedPlaylist = loadPlaylist(newFileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load never
                    // replaces currentPlaylist even if it produced one; an expander cancelled
                    // during an earlier EXPAND in this instance also counts.
                    if (this.cancelled || ((this.fileTask != null && this.fileTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(newFileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loaded.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", newFileName);
                            sendBroadcast(loaded);
                        }
                    } else {
                        fail = new Intent();
                        fail.setAction("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        fail.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        fail.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS", this.status.name());
                        fail.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", newFileName);
                        sendBroadcast(fail);
                    }
                }
            } else if ("com.lantevel.ilir7band.Audio296521.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local copy so the whole expansion works from one playlist even if the
                // static field is replaced meanwhile.
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    String origPlaylistId = origPlaylist.id;
                    // All four ids must name string-array resources; a missing extra leaves 0,
                    // which getStringArray cannot resolve.
                    int filesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    newFileName = intent.getStringExtra(str);
                    // An empty name turns saving off; a null name passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(newFileName) && intent.getBooleanExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    // A cancellation already flagged before the work starts ends the request here
                    // without building anything.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expandTask = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            if (this.expandTask != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                this.expandTask.description = origPlaylist.description;
                                this.expandTask.copyright = origPlaylist.copyright;
                                this.expandTask.creator = origPlaylist.creator;
                                this.expandTask.imageUrl = origPlaylist.imageUrl;
                                // The new playlist keeps the original's id, title and metadata,
                                // and its tracks come from the four resource arrays.
                                expandedPlaylist = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancellation during expansion wins over any playlist that was built, so
                    // currentPlaylist keeps the original.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            fail = new Intent();
                            fail.setAction("com.lantevel.ilir7band.Audio296521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            fail.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            fail.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(fail);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING, and receivers get both
                        // broadcasts.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, newFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lantevel.ilir7band.Audio296521.PlaylistManager.action.SAVE".equals(action)) {
                // The status is set to SAVING here even when savePlaylist then rejects a null
                // playlist or an empty name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(str));
            } else if ("com.lantevel.ilir7band.Audio296521.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls this on the main thread for each request before queueing it, so
        // CANCEL reaches the tasks that are running instead of waiting behind them. stopSelf then
        // leads to onDestroy, which runs its own cancellation.
        if (intent != null && "com.lantevel.ilir7band.Audio296521.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileTask != null) {
                this.fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expandTask != null) {
                this.expandTask.cancel();
            }
            stopSelf();
        }
        // CANCEL is still queued by the superclass, and onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
