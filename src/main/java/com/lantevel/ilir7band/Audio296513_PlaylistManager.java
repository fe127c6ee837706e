/*
 * Handles playlist jobs in the background. LOAD reads a file into the static current playlist when
 * its timestamp is within a maximum age; EXPAND turns that playlist into a full one using four
 * string-array resources; SAVE writes the current playlist out. Every step records a
 * PlaylistStatus in an in-memory field and in a private preferences file, and reports the outcome
 * as a broadcast. CANCEL is picked up in onStartCommand on the main thread, which flags the loader
 * and expander that the worker thread is using. Its action, broadcast and preferences names all
 * carry the Audio296513 prefix, so this status is kept apart from Audio296510_PlaylistManager's,
 * although both use the same extra keys.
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
 * An {@link IntentService} subclass for handling background tasks with
 * fine-grained status reporting and error handling.
 */
public class Audio296513_PlaylistManager extends IntentService {
    // Static, non-synchronized
    private static Playlist currentPlaylist;

    // Static accessor(s)
    static Playlist getCurrentPlaylist() {
        // Returns null until a successful LOAD or EXPAND, or a setCurrentPlaylist call, has stored
        // a playlist.
        return currentPlaylist;
    }

    /**
     * Written on the main thread by a CANCEL and read on the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN. broadcastError copies it into the ERROR broadcast, and onDestroy uses it
     * to leave a saving loader untouched.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the last loader created, whether by loadPlaylist or savePlaylist, so a CANCEL can
     * reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander from the last EXPAND, which both cancellation paths can cancel.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Gives a non-null playlist only for a finished, fresh load. On cancel or failure it returns
     * null; a failure writes ERROR_LOADING. maxAge of 0 or below skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the time the load takes is not added to
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load writes nothing here and leaves LOADING in place for
                // onHandleIntent to replace.
                if (loader.isCancelled()) {
                    // Cancelled while loading...
                    // do nothing
                } else if (loader.hasFailed()) {
                    // Error
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestampMillis;
                    // Example: with maxAge at 86,400,000 and an age of 90,000,000, the file is
                    // STALE and no playlist is built. An age below 0, meaning a timestamp ahead of
                    // the clock, is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch, because
                // FileNotFoundException is a subclass of it; a missing file is therefore reported
                // as NOT_FOUND.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename. On success it writes SAVED and
     * broadcasts PLAYLIST_SAVED with the filename. Any rejection or IOException ends at
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // Replacing the loader field makes a later CANCEL mark this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);

                // Broadcast PLAYLIST_SAVED
                Intent broadcast = new Intent();
                broadcast.setAction("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);

                // On success the method returns here and never reaches the error path below.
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
     * The in-memory field is updated first, then commit writes the preference synchronously, so
     * readStatus from any component sees the new value as soon as this returns. Mode 0 is
     * MODE_PRIVATE.
     */
    private void writeStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.lantevel.ilir7band.Audio296513.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra reflects the status field, so callers write their status before calling
     * this method. A non-null filename goes in FILENAME and a non-null extra goes in PLAYLIST_ID.
     */
    private void broadcastError(String filename, String extra) {
        // Broadcast ERROR
        Intent error = new Intent();
        error.setAction("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) error.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);
        if (extra != null) error.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID", extra);
        sendBroadcast(error);
    }

    // Static accessors
    static boolean isExpanding(ContextWrapper context) {
        // These static checks read the stored status, not the instance field, so they work with
        // any ContextWrapper even when no service instance exists.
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
     * With no STATUS key stored, the result is UNKNOWN. A stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.lantevel.ilir7band.Audio296513.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Sets the template that EXPAND reads and the playlist that SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio296513_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio296513_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is not marked cancelled, so the save's outcome
        // still stands; an expander that is running or pending is cancelled either way.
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
            if ("com.lantevel.ilir7band.Audio296513.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first; a missing filename then changes it to ERROR_LOADING.
                writeStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
                // 86,400,000 ms is a 24-hour default; a value of 0 or below disables the age
                // check.
                final long maxAge = intent.getLongExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); 

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load, so a CANCEL that arrived during loading discards the
                    // result even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Broadcast ERROR
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast PLAYLIST_LOADED
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Only here does a load replace the shared playlist; stale, missing or
                            // failed loads leave it unchanged.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast PLAYLIST_NOT_LOADED
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status is STALE, NOT_FOUND or ERROR_LOADING, as loadPlaylist set
                        // it.
                        broadcast.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename skips loading and reports ERROR_LOADING.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast ERROR
                    broadcastError(filename, null);
                }
            } else if ("com.lantevel.ilir7band.Audio296513.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored before anything else, so isExpanding and the other static
                // helpers report true while this branch runs.
                writeStatus(PlaylistStatus.EXPANDING);

                // Get the current Template Playlist
                final Playlist templatePlaylist = currentPlaylist;
                if (templatePlaylist != null) {
                    // The id is captured so error broadcasts can name the playlist even when
                    // expansion fails.
                    final String playlistId = templatePlaylist.id;

                    // Each resource id is 0 when its extra is missing, so callers supply all four.
                    final int filesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");
                    // Short-circuit order: an empty filename gives false without reading the
                    // boolean extra. A null filename makes the first test true, so the extra is
                    // read and a requested save fails later with ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before expanding returns early, with the template's id
                    // in the ERROR broadcast.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast ERROR
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else if (templatePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is stored in the field before expand runs, so a
                            // CANCEL can reach this one and not a stale expander.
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
                                // The four arrays and the template's metadata go in, and expand
                                // runs synchronously on this worker thread.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrived mid-expansion wins
                    // over any result.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast ERROR
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);

                        // Broadcast PLAYLIST_EXPANDED
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.lantevel.ilir7band.Audio296513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the template as the shared playlist,
                            // so a later SAVE writes the expanded version.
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
                    // No current playlist exists to expand, so the ERROR broadcast carries no
                    // filename and no id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast ERROR
                    broadcastError(null, null);
                }
            } else if ("com.lantevel.ilir7band.Audio296513.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored even if savePlaylist then rejects its input and overwrites it
                // with ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is currently shared; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.lantevel.ilir7band.Audio296513.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do, (this) IntentService is about to stopSelf.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so this flags
            // the busy worker's loader and expander at once. The super call still queues CANCEL,
            // and onHandleIntent does nothing with it.
            if ("com.lantevel.ilir7band.Audio296513.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
