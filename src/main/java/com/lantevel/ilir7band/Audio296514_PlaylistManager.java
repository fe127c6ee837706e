/*
 * A background service that loads, expands and saves one playlist on its worker thread, one intent
 * at a time, and reports each outcome as a broadcast. The playlist it works on sits in a static
 * field, so an expand or save acts on whatever a load, an earlier expand or setCurrentPlaylist
 * left there. Every status change is written to SharedPreferences, so activities can poll the
 * state through the static helpers without binding. Cancel requests are caught in onStartCommand
 * on the main thread, which sets flags that the worker checks after each step.
 */
package com.lantevel.ilir7band;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296514_PlaylistManager extends IntentService {
    /**
     * Actions handled in onHandleIntent; CANCEL is acted on in onStartCommand and is a no-op once
     * it reaches the worker.
     */
    private static final String ACTION_LOAD = "com.lantevel.ilir7band.Audio296514.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lantevel.ilir7band.Audio296514.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lantevel.ilir7band.Audio296514.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lantevel.ilir7band.Audio296514.PlaylistManager.action.CANCEL";

    /**
     * All broadcasts use CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry the status enum
     * name in EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR = "com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lantevel.ilir7band.Audio296514.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * FILENAME is the source for LOAD and the target for SAVE and for saving after EXPAND.
     */
    private static final String EXTRA_FILENAME = "com.lantevel.ilir7band.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.lantevel.ilir7band.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lantevel.ilir7band.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under this key as an enum name so getStatus can turn it back with
     * valueOf.
     */
    private static final String STATUS_PREFS = "com.lantevel.ilir7band.Audio296514.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by a cancel intent and never cleared here, so every later intent handled by this
     * instance is treated as cancelled.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status;

    /**
     * Static so the playlist outlives a single service instance and can be read by activities
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio296514_PlaylistManager() {
        super("Audio296514_PlaylistManager");
        // Sets only the in-memory field; the stored status keeps its previous value until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough; otherwise it returns null with
     * the reason in status. If the load was cancelled, no status is set and LOADING stays, so the
     * caller must check for cancellation itself.
     */
    private Playlist loadPlaylist(String playlistFilename, long playlistMaxAge) {
        Playlist playlist;
        playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile == null)
            return null;

        try {
            // The time is taken before loading, so the age is measured from when the request
            // started and not from after a slow read.
            long now = System.currentTimeMillis();
            playlistFile.load(this, playlistFilename);

            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                long age = now - playlistFile.timestampMillis;
                // For example, with the default max age of 86400000 and a timestamp 90000000 ms
                // before now, age exceeds the limit and the playlist counts as STALE. A negative
                // age, meaning a timestamp in the future, is also STALE.
                if (playlistMaxAge > 0L && (age < 0L || age > playlistMaxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status field, so callers must call setStatus before this to report the right
     * reason.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio296514_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio296514_PlaylistManager.EXTRA_STATUS, status.name());
        if(playlistFilename != null)
            intent.putExtra(Audio296514_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        if(playlistId != null)
            intent.putExtra(Audio296514_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so a value written before the service stopped is still
     * returned until something overwrites it.
     */
    static boolean isExpanding(ContextWrapper callingActivity) {
        return getStatus(callingActivity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper callingActivity) {
        PlaylistStatus playliststatus = getStatus(callingActivity);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper callingActivity) {
        PlaylistStatus playliststatus = getStatus(callingActivity);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while a save is running, so a save in progress is
        // left alone.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent
                        .getStringExtra(EXTRA_FILENAME);
                long playlistMaxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename,
                            playlistMaxAge);
                    // cancelled?
                    if (cancelRequested || playlistFile != null
                            && playlistFile.isCancelled() || playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only when the load succeeds; a failed or
                        // stale load keeps the previous one.
                        currentPlaylist = playlist;
                        intent2.putExtra(EXTRA_FILENAME, playlistFilename);
                        sendBroadcast(intent2);
                    } else {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status may be STALE, NOT_FOUND or ERROR_LOADING.
                        intent1.putExtra(Audio296514_PlaylistManager.EXTRA_STATUS, status.name());
                        intent1.putExtra(EXTRA_FILENAME, playlistFilename);
                        sendBroadcast(intent1);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else
            if(ACTION_EXPAND.equals(action)) {
                Playlist p = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Works from a local copy so that a concurrent setCurrentPlaylist cannot swap the
                // source during expansion.
                Playlist source = currentPlaylist;
                if(source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String initialPlaylistId = source.id;
                    // Each resource id defaults to 0 when missing, so callers must supply all four
                    // string-array ids.
                    int filesResId = intent.getIntExtra(Audio296514_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio296514_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio296514_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio296514_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylist = intent.getBooleanExtra(Audio296514_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // An empty filename turns saving off. A null filename does not, so
                    // savePlaylist later reports ERROR_SAVING after the EXPANDED broadcast.
                    if ("".equals(saveFilename))
                        savePlaylist = false;
                    // cancelled?
                    if(cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if(source != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander starts with the source id and title, and the other
                            // metadata is copied onto it before expand builds the new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander x = playlistExpander;
                                x.creator = source.creator;
                                x.homepage = source.homepage;
                                x.description = source.description;
                                x.imageUrl = source.imageUrl;
                                p = x.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // cancelled?
                    if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the cancel has already been reported above
                    } else if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    } else if (p != null) {
                        // The expanded playlist is published and broadcast before any save, so
                        // listeners see EXPANDED even when the save then fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        if(p != null) {
                            Intent exIntent = new Intent();
                            exIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            exIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            exIntent.putExtra(Audio296514_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
                            sendBroadcast(exIntent);
                        }
                        if(savePlaylist)
                            savePlaylist(p, saveFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                }
            } else
            if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, or no filename was given,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else
            if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if(playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }

    /**
     * Puts a saving loader in playlistFile, so onDestroy, which sees status SAVING, does not mark
     * it cancelled.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if(playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if(playlistFile == null)
                return;
            try {
                playlistFile.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio296514_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFilename);
                sendBroadcast(intent);
                return;
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached on invalid arguments or after an IOException; a successful save returns earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Any stored value must be a valid enum
     * name for valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper callingActivity) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = callingActivity.getSharedPreferences(STATUS_PREFS, 0);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                String savedStatus = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                playliststatus = PlaylistStatus.valueOf(savedStatus);
            }
        }
        return playliststatus;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio296514_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and a receiver that polls getStatus sees it.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        SharedPreferences sp = getSharedPreferences(STATUS_PREFS, 0);
        if(sp != null) {
            SharedPreferences.Editor editSp = sp.edit();
            if(editSp != null) {
                editSp.putString(PREF_STATUS, playliststatus.name());
                editSp.commit();
            }
        }
    }
}
