/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast carrying a filename,
 * playlist id or status. One static playlist is shared across requests: a successful load or
 * expand replaces it, and expand and save read from it, so expand or save only succeeds after a
 * load, an expand or the static setter has supplied one. Each status change is kept in a field and
 * also written to shared preferences, where the static query methods read it from any context. A
 * cancel request is handled in onStartCommand before it is queued: it flags the service, cancels
 * the active loader and expander, and stops the service.
 */
package com.lantevel.ilir7band;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296517_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance within the process; it stays null until a
     * load, an expand or the setter assigns it.
     */
    private static Playlist m_audio296517currentPlaylist;
    /**
     * Replaced by every load and save; volatile because onStartCommand and onDestroy change its
     * state on the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader m_playlistStore;
    /**
     * Created per expand request and kept afterwards, so the load path's cancellation check also
     * sees the expander left from an earlier expand.
     */
    private volatile Playlist.PlaylistExpander m_playlistExpander;
    /**
     * Only set by a CANCEL in onStartCommand, and this code never clears it, so every later load
     * or expand on the same instance reports cancellation.
     */
    private volatile boolean m_bCancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read their STATUS extra from here.
     */
    private volatile PlaylistStatus m_status;
    
    public Audio296517_PlaylistManager() {
        super("Audio296517_PlaylistManager");
        // Starts as UNKNOWN so m_status.name() has a value before any setStatus; preferences are
        // not written until the first setStatus.
        this.m_status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getAudio296517currentPlaylist() {
        return Audio296517_PlaylistManager.m_audio296517currentPlaylist;
    }
    
    /**
     * A max age of zero or less accepts any saved copy. For example, a file saved 600000 ms ago
     * with the default 86400000 ms max age is FRESH. A negative age counts as STALE. Returns null
     * if the file is missing, stale, unreadable, cancelled or failed. If cancelled, the status
     * stays LOADING; if failed, it becomes ERROR_LOADING.
     */
    private Playlist loadAudio296517Playlist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.m_playlistStore = new Playlist.PlaylistLoader();
        if (this.m_playlistStore != null) {
            try {
                // The clock is read before the load, so the time spent reading the file does not
                // add to the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.m_playlistStore.load(this, filename);
                if (!this.m_playlistStore.isCancelled() && !this.m_playlistStore.hasFailed()) {
                    // Age is the current time minus the saved timestamp; a timestamp later than
                    // the clock gives a negative age, which the next check treats as stale.
                    final long age = currentTimeMillis - this.m_playlistStore.timestampMillis;
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = this.m_playlistStore.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!this.m_playlistStore.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus. It returns UNKNOWN when the key is absent, and
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getAudio296517Status(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The file name and mode 0 (MODE_PRIVATE) must match setStatus, or this reads a different
        // preferences file.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.lantevel.ilir7band.Audio296517.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Lets callers supply the shared playlist directly, so an expand or save can run without a
     * prior load.
     */
    static void setAudio296517currentPlaylist(final Playlist playlist) {
        Audio296517_PlaylistManager.m_audio296517currentPlaylist = playlist;
    }
    
    /**
     * Both failures, invalid input and an IOException from save, fall through to ERROR_SAVING plus
     * an error broadcast; the return after a successful save skips that tail.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.m_playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.m_playlistStore != null) {
                try {
                    this.m_playlistStore.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.lantevel.ilir7band.Audio296517.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intent);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so a status query made right after this returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.m_status = newStatus;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lantevel.ilir7band.Audio296517.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from m_status, so callers set the failure status first; for example,
     * after setStatus(ERROR_SAVING) the broadcast carries "ERROR_SAVING".
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.lantevel.ilir7band.Audio296517.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS", this.m_status.name());
        if (filename != null) {
            intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }
    
    static boolean isAudio296517expanding(final ContextWrapper contextWrapper) {
        return getAudio296517Status(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isAudio296517loadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getAudio296517Status(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isAudio296517savingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getAudio296517Status(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so the file write can finish; a running
        // or pending load is cancelled by setting the loader state directly.
        if (this.m_status != PlaylistStatus.SAVING && this.m_playlistStore != null && (this.m_playlistStore.isRunning() || this.m_playlistStore.isPending())) {
            this.m_playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.m_playlistExpander != null && (this.m_playlistExpander.isRunning() || this.m_playlistExpander.isPending())) {
            this.m_playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lantevel.ilir7band.Audio296517.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the max age is 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = this.loadAudio296517Playlist(filename, maxAgeMillis);
                    // Any of three sources counts as cancellation: the service flag, the loader's
                    // state, or the expander kept from an earlier expand.
                    if (!this.m_bCancelled && (this.m_playlistStore == null || !this.m_playlistStore.isCancelled()) && (this.m_playlistExpander == null || !this.m_playlistExpander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.lantevel.ilir7band.Audio296517.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The shared playlist is replaced before the broadcast, so
                                // receivers reading it through the getter see the new one.
                                Audio296517_PlaylistManager.m_audio296517currentPlaylist = loadedPlaylist;
                                loadedIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // Reached when nothing was loaded and nothing was cancelled; the
                            // STATUS extra, for example NOT_FOUND or STALE, tells receivers why.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.lantevel.ilir7band.Audio296517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            notLoadedIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS", this.m_status.name());
                            notLoadedIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    // A missing or empty filename ends the load with ERROR_LOADING.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.lantevel.ilir7band.Audio296517.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already in the shared field; without one the request
                // ends with ERROR_EXPANDING and no id.
                final Playlist sourcePlaylist = Audio296517_PlaylistManager.m_audio296517currentPlaylist;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Missing resource-id extras default to 0; the four ids are passed to expand
                    // in the order files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, so it passes the empty check; savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this request is reported here, before any
                    // resources are read.
                    if (this.m_bCancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            (this.m_playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title)).description = sourcePlaylist.description;
                            this.m_playlistExpander.creator = sourcePlaylist.creator;
                            this.m_playlistExpander.category = sourcePlaylist.category;
                            this.m_playlistExpander.version = sourcePlaylist.version;
                            expandedPlaylist = this.m_playlistExpander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                        }
                    }
                    // Checked after expand because a cancel from the main thread can arrive while
                    // expand runs.
                    if (this.m_playlistExpander != null && this.m_playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.lantevel.ilir7band.Audio296517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio296517_PlaylistManager.m_audio296517currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(expandedIntent);
                        }
                        // Saving happens after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when resources were null or the built playlist was null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.lantevel.ilir7band.Audio296517.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again on valid input; on invalid input it moves
                // straight to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio296517_PlaylistManager.m_audio296517currentPlaylist, intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.lantevel.ilir7band.Audio296517.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so the cancel reaches the work
        // already running on the worker thread; the queued CANCEL later does nothing in
        // onHandleIntent.
        if (intent != null && "com.lantevel.ilir7band.Audio296517.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.m_bCancelled = true;
            if (this.m_playlistStore != null) {
                this.m_playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.m_playlistExpander != null) {
                this.m_playlistExpander.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy, where the loader and expander
            // are checked again.
            this.stopSelf();
        }
        // The superclass queues every intent, including CANCEL, for onHandleIntent and returns the
        // start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
