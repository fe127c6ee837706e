/*
 * Shows one audio playlist as a list, with play, pause, previous, next, seek, shuffle and repeat
 * controls. Playback itself runs in AudioService and downloads run in AudioCacheService; both are
 * bound in onStart and unbound in onStop. The playlist is either built at once from resource
 * arrays or, when expandable, loaded and expanded by Audio296519_PlaylistManager, whose broadcasts
 * replace the playlist field and hand it to the service. Broadcast receivers registered next to
 * the bindings redraw the list, title, seek bar and buttons. Shuffle and repeat modes persist in
 * shared preferences and are copied into both the local and the service playlist. A row context
 * menu opens track info, manages cache downloads, and sets a track as ringtone, notification or
 * alarm sound after a write-settings then storage permission chain.
 */
package com.lantevel.ilir7band;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lantevel.ilir7band.AudioService.PlaybackState;
import com.lantevel.ilir7band.Playlist.ExpandMode;
import com.lantevel.ilir7band.Playlist.RepeatMode;
import com.lantevel.ilir7band.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio296519 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{

    //==============================================================================================
    //===  Constants  ==============================================================================
    //==============================================================================================

    // Default settings
    private static final boolean DEFAULT_RINGTONE_ENABLED = true;
    /**
     * These defaults seed the instance flags that decide which context-menu entries
     * onCreateTrackContextMenu adds and which groups onContextItemSelected acts on. A disabled
     * flag both hides the entry and ignores its group id if it still arrives.
     */
    private static final boolean DEFAULT_NOTIFICATION_ENABLED = true;
    private static final boolean DEFAULT_ALARM_ENABLED = true;
    private static final boolean DEFAULT_SHARE_ENABLED = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with the share icon. When
     * false, the share item is removed from the options menu entirely.
     */
    private static final boolean DEFAULT_SHARE_AS_ACTION = true;

    // Shared preferences name
    private static final String PREFS_FILE_NAME = "com.lantevel.ilir7band.AudioActivity";

    // Tracking analytics
    private static final String ANALYTICS_CATEGORY = "Audio";

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed showDialog/removeDialog API; onCreateDialog builds and onPrepareDialog
     * fills whichever id is shown. The getting-info id is an indeterminate progress dialog that
     * showTrackInfo removes before it shows the track info id.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    //==============================================================================================
    //===  Enums  ==================================================================================
    //==============================================================================================

    // Playlist permission request types
    private static final class PermissionType {
        /**
         * These values double as the requestCode given to ActivityCompat.requestPermissions, so
         * onRequestPermissionsResult can map a result back to the sound type. They are not the 1,
         * 2, 4 codes that setAudioAsType takes: ensureStoragePermission and
         * onRequestPermissionsResult translate them, turning alarm 3 into 4.
         */
        static final int CHANGE_RINGTONE = 1;
        static final int CHANGE_NOTIFICATION_SOUND = 2;
        static final int CHANGE_ALARM_SOUND = 3;
    }

    //==============================================================================================
    //===  Static fields  ==========================================================================
    //==============================================================================================

    // Ensure that parent class is available
    private static AndromoActivity.ParentReachabilityChecker activityHelper = new AndromoActivity.ParentReachabilityChecker();

    private static boolean firstRun = true;

    //==============================================================================================
    //===  Classes  ================================================================================
    //==============================================================================================

    // Service connection for AudioService
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once a bind from onStart or playTrackAt completes. It keeps the typed service,
        // resyncs the seek bar and reconciles playlists. If the service already holds a non-empty
        // list that isSamePlaylist as ours, the service's instance replaces ours, so both share
        // one object and one current index. If the service list is null or empty, ours is pushed
        // into it. A different non-empty list is left untouched. Any pending auto-play then starts
        // track 0, which needs the bound service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Get the audio service
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            // Read by playTrackAt to decide between binding and a direct seek bar refresh, and by
            // onStop to decide whether to unbind.
            serviceBound = true;

            // Update SeekBar if activity was just created
            updateSeekBar();

            // If the audio service's current track is paused, start the on-screen animation
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If local playlist isn't null, check if the AudioService has its own playlist
            if (playlist != null && audioService != null) {

                Playlist playerList = audioService.getPlaylist();
                if (playerList != null && playerList.getCount() != 0) {
                    // If the two lists match, use the AudioService list
                    if (playlist.isSamePlaylist(playerList)) {
                        // Using the service's object means index and shuffle changes the service
                        // makes are visible to the list without copying. The same skipCount and
                        // preserve-state reset is applied as in playTrackAt.
                        playlist = playerList;
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerList);
                        }
                    }
                }
                else { // New service that hasn't yet played, give it the current playlist
                    // The service has nothing queued (null or zero tracks), so it receives this
                    // activity's list and starts from a cleared skip count.
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    audioService.setPreserveState(false);
                }

                // Service is ready now, see if we were waiting to auto-start play
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }

            }

            // Update Shuffle and Repeat mode display
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the audioService field is nulled separately in
            // onDestroy.
            serviceBound = false;
        }

    };

    // Service connection for AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is pointed at this playlist's own cache file before anything else
            // queries it. A CacheSyncTask is then started to reconcile cache entries with the
            // playlist in the background. The task keeps a direct reference to this activity and
            // is cancelled in onStop.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCacheFile("Audio296519_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio296519.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips the current-time text between shown and hidden, so consecutive ticks
        // alternate. blinkVisible holds what the next tick applies. The blinker starts on Paused;
        // Preparing, Stopped and Playing stop it, and each of those forces the view visible again.
        // Until setCurrentTimeText has found the view once, ticks do nothing.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the SeekBar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {

        // Re-posts itself on the seek bar's queue every 1000 ms, but only while the service
        // reports isPlaying. It therefore stops after a pause or stop, and updateSeekBar restarts
        // it. Once onStop nulls seekBar, the next tick fails the null check and the chain ends.
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();
                    // -1 means the position is not known yet; the text then falls back to 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Only keep updating while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }

            }

        }

    };

    // Receiver for AudioCacheService broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track downloaded for playing is played once it is in the cache. Every broadcast
            // redraws the list, which shows each track's cache state.
            String action = intent.getAction();
            // Auto-play is honored only for DOWNLOADED or ALREADY_IN_CACHE broadcasts carrying
            // AUTOPLAY true, which is what the Download and play context entry requests. The row
            // is found by matching the FROM_URI extra against item URIs with indexOf, and that
            // index goes to playTrackAt unchanged.
            if (("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    && intent.getBooleanExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false) && playlist != null) {
                playTrackAt(playlist.indexOf(intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI")));
            }
            // Every cache broadcast, auto-play or not, redraws all rows because each row shows its
            // item's cache state.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Receiver for AudioService broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // We only care about these broadcasts if the AudioService is playing this playlist
            if (isPlayingCurrentPlaylist()) {

                // If AudioService playback state changed, it sends its current state
                if ("com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(action)) {

                    String stateName = intent.getStringExtra("com.lantevel.ilir7band.extra.STATE");
                    intent.getIntExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);

                    // valueOf needs the exact constant name; a missing STATE extra or an unknown
                    // name throws out of onReceive.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {

                        // A new track is loading. The title comes from the service, the Pause
                        // button is shown (the gate above already ensures the service holds this
                        // playlist), and the bar and time reset to zero until the Playing state
                        // runs updateSeekBar.
                        case Preparing:

                            // If audio just started preparing, update the track name, the
                            // play / pause button and stop the on-screen animation
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;

                        case Stopped:

                            // If audio has stopped, reset the SeekBar
                            if (seekBar == null) {
                                // onStop nulls seekBar, so it is looked up again here before it is
                                // reset.
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            // Show Play button, Hide Pause button
                            updatePlayPauseButtons(false);

                            // Stop on-screen animation
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the track name
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        case Playing:

                            // Show Pause button, Hide Play button
                            updateSeekBar();
                            // updateSeekBar reads the now-prepared duration and position and
                            // schedules progressUpdater, which drives the once-a-second refresh
                            // while Playing lasts.
                            updatePlayPauseButtons(true);

                            // Stop on-screen animation
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        case Paused:

                            // Show Play button, Hide Pause button
                            updatePlayPauseButtons(false);

                            // Start on-screen animation
                            if (blinker != null) {
                                // Only the blinker changes on pause; the seek bar keeps its last
                                // position because progressUpdater stops re-posting once isPlaying
                                // is false.
                                blinker.start();
                            }

                            break;

                        default:
                            break;

                    }

                    // Redraw the list based on the new state
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else if ("com.lantevel.ilir7band.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra yields 0 and is shown as the formatted
                        // zero time.
                        int position = intent.getIntExtra("com.lantevel.ilir7band.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }

                }
                else if ("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Update the track name
                    String trackName = intent.getStringExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows the no_track placeholder. A non-empty text is
                    // blanked while the service is Stopped and a real title is on screen. If the
                    // placeholder is on screen, the new text replaces it.
                    if (trackName == null || trackName.length() == 0) {
                        trackName = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                    setTrackTitle(trackName);

                }
                else if ("com.lantevel.ilir7band.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                }
                else if ("com.lantevel.ilir7band.broadcast.ERROR".equals(action)) {

                    // If a streaming error occurred, set the status text
                    String message = intent.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // Error messages reuse the title line; without a message the current title
                        // stays.
                        setTrackTitle(message);
                    }

                }

            }

        }
    }

    // Receiver for SetRingtoneService broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantevel.ilir7band.SetRingtoneService.ERROR".equals(action);
            }

        }

    }

    // Receiver for Playlist Manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced. It is true when the service has no list or
                // holds the same playlist as the old one, so the service is switched to the loaded
                // list only if it was not holding a different playlist.
                boolean audioIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the repeat and shuffle modes
                RepeatMode origRepeatMode = getRepeatMode();
                ShuffleMode origShuffleMode = getPlaylistMode();

                // Get the loaded playlist
                Playlist newList = Audio296519_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // Use the new playlist and set the repeat and shuffle modes
                    playlist = newList;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;
                    // applyPlaylist copies the service's current track and playback state into the
                    // new list and hands it to the service when the service holds the same
                    // playlist or none.
                    applyPlaylist(Audio296519.this, playlist);

                    // Redraw the list view, update the indicators and re-save the playlist
                    populateList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved again so the manager's stored copy carries the modes just applied.
                    savePlaylist();

                    if (audioIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }

                    // Update SeekBar in case track info changed
                    updateSeekBar();

                    // Restarts the blinker because the replaced list and redraw happen while
                    // playback may still be paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                }

            }
            else if ("com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No stored playlist could be loaded, so the list is expanded from the resource
                // arrays instead.
                expandPlaylist();

            }
            else if ("com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean audioIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the repeat and shuffle modes
                RepeatMode origRepeatMode = getRepeatMode();
                ShuffleMode origShuffleMode = getPlaylistMode();

                // Get the expanded playlist
                Playlist newList = Audio296519_PlaylistManager.getCurrentPlaylist();
                // Same handling as a load, but the result is not re-saved here; expandPlaylist
                // already asked the manager to save after expanding.
                if (newList != null) {
                    // Use the new playlist and set the repeat and shuffle modes
                    playlist = newList;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;
                    applyPlaylist(Audio296519.this, playlist);

                    // Redraw the list view and update the indicators
                    populateList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (audioIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }

                }

                // The refresh spinner started by expandPlaylist is collapsed whether or not a list
                // came back.
                hideRefreshAction();

            }
            else if ("com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Get the type of error that occurred
                String error = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS");
                if (error != null) {

                    // STATUS must be a PlaylistStatus constant name. Only ERROR_EXPANDING needs
                    // action here, stopping the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }

                }

            }

        }

    }

    //==============================================================================================
    //===  Inner Classes  ==========================================================================
    //==============================================================================================

    // Synchronizes cache item states with the playlist and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute; the worker thread reads the activity's playlist,
         * services and recycler through it.
         */
        Audio296519 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean updateNeeded;

            if (activity.playlist != null && activity.cacheService != null) {

                // autoDelete decides whether a done flag may survive: only when it is on and the
                // cached file exists on disk. autoDownload lets this task start entries that are
                // QUEUED.
                final boolean autoDelete = CacheSettings.isFileCheckEnabled();
                final boolean autoDownload = CacheSettings.isQueueDownloadEnabled();

                if (activity.audioService != null) {

                    // When the service plays a different list, currentItem is AudioItem.empty()
                    // and matchesPlayer is false. In that case every PLAYING or STREAMING entry in
                    // this list is reset to STOPPED, and no row is stamped.
                    final boolean matchesPlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = matchesPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.getCount();
                    updateNeeded = false;

                    // isCancelled is checked per item so cancel(true) from onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            final String fileName = item.uri;
                            final boolean playingItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(fileName)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fileName);

                                // Clear the done flag unless auto-delete is on and the file exists
                                if (cacheItem.done && !(autoDelete && Audio296519.hasCachedFile(activity, fileName))) {
                                    activity.cacheService.setDone(fileName, false);
                                    updateNeeded = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Only cacheable, non-live items start downloading.
                                    // download(uri, false, false) is the same call the plain
                                    // Download context entry makes, with autoplay off.
                                    if (item.isCacheable() && !item.mediaType.isLiveStream()) {
                                        // Start pending download
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchesPlayer || !playingItem)) {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }

                            // Update the state of the item the AudioService is playing
                            if (matchesPlayer && playingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                        updateNeeded = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                        updateNeeded = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service, only clear the done flags
                    final int size = activity.playlist.getCount();
                    updateNeeded = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.uri;
                            // Without a service only the done-flag rule applies; cache states and
                            // downloads are left as they are.
                            if (activity.cacheService.hasItem(fileName) && activity.cacheService.getItem(fileName).done
                                    && !(autoDelete && Audio296519.hasCachedFile(activity, fileName))) {
                                activity.cacheService.setDone(fileName, false);
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }
            else {
                updateNeeded = false;
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
            return new Boolean(updateNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean updateNeeded = (Boolean)result;

            // Update the list view if there were changes
            if (!isCancelled() && updateNeeded && activity.recycler != null) {
                // onPostExecute runs on the UI thread, so the adapter is only touched here and
                // never from doInBackground.
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    //==============================================================================================
    //===  Instance fields  ========================================================================
    //==============================================================================================

    // Overridable properties
    private boolean ringtoneEnabled = DEFAULT_RINGTONE_ENABLED;
    /**
     * These start from the DEFAULT_ constants and gate the context-menu entries and share
     * placement.
     */
    private boolean notificationEnabled = DEFAULT_NOTIFICATION_ENABLED;
    private boolean alarmEnabled = DEFAULT_ALARM_ENABLED;
    private boolean shareEnabled = DEFAULT_SHARE_ENABLED;
    private boolean shareAsAction = DEFAULT_SHARE_AS_ACTION;

    // Theme info
    int themeStyle = -1;
    private int toolbarColor;
    /**
     * Both start from a fixed initial value and are replaced by applyColorTheme. activeColor tints
     * the transport buttons, time and title text and the indicators when their mode is on.
     * inactiveColor tints the indicators when their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // State
    private boolean isRetaining;

    // Setup
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts as soon as both a playlist and the service exist, in populateList
     * or onServiceConnected; both clear it once used. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Null until the options menu is built, and stays null when the menu drops the refresh entry.
     * showRefreshAction then records the request in startProgressWhenReady so onCreateOptionsMenu
     * can start the spinner later.
     */
    private MenuItem refreshItem;
    /**
     * True only for expandable playlists; decides whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    // Permission requests
    private int pendingPermissionType = -1;
    /**
     * Hold the sound type and row position across the permission dialog and the settings screen.
     * -1 in both means nothing is pending. Each resolved request resets them.
     */
    private int pendingPermissionItem = -1;

    // Playlist and track
    private String statusText;
    /**
     * After onServiceConnected or a playlist broadcast this may be the very same object the
     * service plays from.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader pendingCache;
    /**
     * View references are looked up lazily. onStop nulls seekBar and trackTitleView, and
     * playTrackAt nulls trackTitleView, so they are fetched again from the current layout.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Player options
    private PlayerType streamType = PlayerType.STREAM;

    // Whether the AudioService is bound
    private boolean serviceBound = false;

    // Whether binding to the AudioService has been started
    private boolean serviceStarting = false;

    // AudioService
    private AudioService audioService;

    // AudioCacheService
    private AudioCacheService cacheService;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Turns true only in onServiceConnected, so onStart may request a second cache bind while one
     * is still pending.
     */
    private boolean cacheBound;

    // Track info
    String trackInfoTitle;
    /**
     * Strings shown by the track info dialog. They are saved and restored through the instance
     * state so onPrepareDialog can refill a dialog recreated after a configuration change.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    TrackInfoTask infoTask;
    /**
     * A live-stream URI equal to this value skips the metadata fetch in onPrepareDialog and shows
     * empty info. It is volatile so a write made on another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; its OK button and cancel clear it. In onCreate it
     * selects a max age of 0 instead of 24 hours for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog is up. It is saved as a
     * Parcelable so onPrepareDialog can start the fetch again after recreation.
     */
    AudioItem pendingTrack;

    // Cache sync
    private CacheSyncTask cacheSyncTask;

    // List view
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // Toast
    private Toast toast = null;

    // Blink state of the current time view
    private boolean blinkVisible = false;

    /**
     * Created on the main thread, so runnables posted to it from task callbacks run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    private int currentRotation = -1;

    //==============================================================================================
    //===  Managed methods  ========================================================================
    //==============================================================================================

    private static String getEventName() {
        // Example: the Audio category becomes audio_event.
        String name = ANALYTICS_CATEGORY.toLowerCase();
        return name + "_event";
    }

    /**
     * Builds the share text listening_to for an item. It takes the title, then a parenthesised,
     * comma-separated list of whichever of artist, album and year are non-empty, then the URI if
     * the item is shareable. Example: title T, artist A, no album, year Y gives T (A, Y). With no
     * title the raw URI is used even for items that are not shareable; with no URI either, and for
     * a null item, the format gets an empty string.
     */
    private String describeNowPlaying(AudioItem item) {

        String itemInfo;
        if (item != null) {

            itemInfo = item.title;
            if (itemInfo != null && itemInfo.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // See which items exist
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveItem = year != null && year.length() > 0;

                // Combine into info string
                if (haveArtist || haveAlbum || haveItem) {
                    // Only the present fields are joined, so exactly one comma separates each pair
                    // and no leading comma appears.
                    itemInfo += " (";

                    if (haveArtist) {
                        itemInfo += artist;
                        if (haveAlbum) {
                            itemInfo += ", " + album;
                        }
                        if (haveItem) {
                            itemInfo += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        itemInfo += album;
                        if (haveItem) {
                            itemInfo += ", " + year;
                        }
                    }
                    else if (haveItem) {
                        itemInfo += year;
                    }

                    itemInfo += ")";
                }

                // Append the item's URI
                if (item.isShareable()) {
                    if (itemInfo.length() > 0) {
                        itemInfo += " ";
                    }
                    itemInfo += item.uri;
                }

            }
            else if (item.uri != null && item.uri.length() > 0) {
                itemInfo = item.uri;
            }
            else {
                itemInfo = "";
            }

        }
        else {
            itemInfo = "";
        }

        return getString(R.string.listening_to, itemInfo);

    }

    /**
     * On the first call it creates the adapter; later calls only swap the adapter's playlist, so
     * the adapter and its listeners survive reloads. It then scrolls to the row stored as
     * listIndex by savePlaybackState, and finally uses up any pending auto-play request.
     */
    private void populateList() {

        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            // This activity is passed as context, track-click listener and context-menu listener,
            // which ties onTrackClick and onCreateTrackContextMenu to this adapter.
            recycler.setAdapter(new PlaylistAdapter(this,this,this,playlist, R.layout.audio_list_row_audio296519));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // If list position was saved, jump to it
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            // listIndex lives in the activity's own getPreferences file, separate from the
            // PREFS_FILE_NAME file that holds the shuffle and repeat modes.
            int listPosition = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // If we've just received a new playlist, start play if instructed to do so
        if (pendingAutoPlay && playlist != null && audioService != null) {

            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // An auto-play request starts only while the service is stopped, or when it is
            // paused on a different playlist. In all cases the request is used up.
            boolean playNow = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

            if (playNow) {
                playTrackAt(0);
            }
            pendingAutoPlay = false;

        }

    }

    /**
     * Reads the persisted repeat mode under REPEAT_MODE, defaulting to OFF when the key is absent.
     * RepeatMode.valueOf throws if the stored string is not a constant name. The playlist or
     * service fallback below applies only when preferences yielded no mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // See if there are saved preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // If there were no preferences, use the default
        if (repeatMode == null) {

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }

        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, for the shuffle mode under PLAYLIST_MODE with default
     * SEQUENTIAL; setShuffleMode is the writer.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // See if there are saved preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        // If there were no preferences, use the default
        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }

        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with the playlist's playback state name and current
     * index, in the activity's preferences. It returns early if layoutManager is not set yet.
     * Called from onPause and before a manual refresh, so the list can reopen at the same row.
     */
    private void savePlaybackState() {

        if (layoutManager == null)
            return;

        // Get first fully visible item position
        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, for example with an empty list, is stored as row 0 so the scroll in
        // populateList stays in range.
        if (listPosition == RecyclerView.NO_POSITION) {
            listPosition = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {

                editor.putInt("listIndex", listPosition);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values reach storage before onPause returns.
                editor.commit();

            }

        }

    }

    /**
     * Clears the task and pending item at once, then posts to the main-thread handler to replace
     * the progress dialog with the info dialog, so the UI work runs on the main thread whatever
     * thread calls it. With real info the title gains the stream's song title and the stream
     * status block is filled. With null or the empty info only the item title shows. Artist, album
     * and year are cleared, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
            // Remove prompt
            removeDialog(DIALOG_GETTING_TRACK_INFO);

            if (info != null && info != TrackInfo2.empty()) {

                // Set the contents of the dialog
                String lineBreak = System.getProperty("line.separator");

                // Title
                if (info.getSongTitle().length() > 0) {
                    // Example: item title T with song title S gives T, a blank line, then S.
                    trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                }
                else {
                    trackInfoTitle = item.title;
                }

                // SHOUTcast streaming info
                trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                        getString(R.string.metadata_bitrate, info.bitrate);
            }
            else {
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
            }

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";

            // Description
            trackInfoDescription = item.description;
            // A fresh dialog starts scrolled to the top; only a recreated dialog restores a saved
            // offset.
            trackInfoScrollY = 0;
            showingTrackInfo = true;

            // Show the dialog
            showDialog(DIALOG_TRACK_INFO);

            isDifferentFromLastHtml(item.uri);

        }
        });}

    /**
     * Applies a shuffle mode to both the local list and the service's list, updates the indicator,
     * persists the mode and shows the optional toast. If the service list already has the same
     * shuffle as the local one (hasSameShuffle), it is not shuffled again, so a shared object is
     * shuffled once. SEQUENTIAL only sets the mode field and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {

        ShuffleMode mode = newMode;

        // Set local playlist, shuffling local list if necessary
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Get AudioService list, shuffling list if necessary
        Playlist playerList = audioService != null ? audioService.getPlaylist() : null;
        if (playerList != null) {
            playerList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {

                // If already shuffled by local list, don't re-shuffle
                if (playlist == null || !playerList.hasSameShuffle(playlist)) {
                    playerList.shuffle();
                }

            }
        }

        // Update the shuffle indicator
        updateShuffleIndicator(mode);

        // Persist the playlist mode
        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {

                // Written to PREFS_FILE_NAME, the file getPlaylistMode reads, so the indicator and
                // menu checks follow the new mode immediately.
                editor.putString("PLAYLIST_MODE",mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * The repeat mode goes to the service through its setter and to the local list, then the
     * indicator is updated and the mode persisted under REPEAT_MODE. A null or empty message skips
     * the toast, which is how the options-menu callers keep it silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        // Persist the repeat mode
        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE",newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {

            switch (mode) {

                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }

        }

    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat drawable
     * and differ only by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {

            switch (mode) {

                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }

        }

    }

    /**
     * True only when the service is known and its playlist isSamePlaylist as ours. Button
     * visibility, the broadcast gate, prev/next routing and seeking all key off this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Formats both the current position and the total duration shown beside the seek bar.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
     * service holds this playlist, so a service busy with another list leaves Play visible here.
     * Missing buttons are looked up again first.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean show = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Sets the local current index, then plays only if the adapter has an item at that index and
     * the service is known; otherwise only the index moves. It hands the whole playlist to the
     * service and sends the play action with TRACK_INDEX. If not bound yet it binds with the same
     * intent and lets onServiceConnected refresh the seek bar; otherwise it refreshes now.
     */
    private void playTrackAt(int index) {

        // Update the playlist's current track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        // Play the track if there is one
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
            audioService.setPreserveState(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Nulling the title view makes updateSeekBar fetch the title from the service again
            // once the new track is prepared.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }

        }

    }

    /**
     * Asks SetRingtoneService to install the track at index as ringtone (1), notification sound
     * (2) or alarm sound (4). It needs mounted external storage, a playlist and a valid index, and
     * refuses live streams. Type 1 is also refused when isWifiOnly returns false. Each refusal
     * shows a long toast.
     */
    private void setAudioAsType(int index, int audioType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                // Get selected file information
                final AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) :
                        null;

                if (item != null) {

                    if (item.mediaType.isLiveStream()) {
                        // getTypeLabel throws for any type other than 1, 2 or 4, so this toast and
                        // the storage toast need one of those codes.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(audioType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isWifiOnly() && audioType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {

                        // Set the selected audio file as the ringtone, notification sound or alarm
                        Intent intent = new Intent(this,SetRingtoneService.class);
                        // Item, folder and type travel as extras; the outcome comes back as
                        // RINGTONE_SET or ERROR broadcasts on SetRingtoneReceiver.
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE", audioType);
                        startService(intent);

                    }

                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(audioType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns true when there is no TelephonyManager or its phone type is anything other than
     * PHONE_TYPE_NONE. It gates both the ringtone menu entry and the ringtone branch of
     * setAudioAsType.
     */
    private boolean isWifiOnly() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the setAudioAsType type codes 1, 2 and 4 to display labels. 3 and any other value throw
     * IllegalArgumentException, so PermissionType values must be translated before they reach
     * here.
     */
    private String getTypeLabel(int type) {
        String result;
        switch (type) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before API 23 (M) WRITE_SETTINGS is granted at install time, so the check passes.
            // From M on it needs Settings.System.canWrite.
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Reuses a single Toast and replaces its text, so rapid shuffle and repeat taps update one
     * toast instead of queueing several.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Second step of the set-sound chain, entered once WRITE_SETTINGS is available. It records the
     * request, then either asks for WRITE_EXTERNAL_STORAGE (directly, or after an explanation
     * dialog when a rationale should be shown) or, if storage is already granted, maps the type
     * and calls setAudioAsType at once. The permission request code is the PermissionType itself.
     */
    private void ensureStoragePermission(int type, int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            else {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is read when the button is clicked, so it
                                // must still hold the type. The negative button and cancel clear
                                // both fields instead.
                                ActivityCompat.requestPermissions(Audio296519.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            }
        }
        else {
            // Already granted: ringtone 1, notification 2, alarm 3 becomes 4. The pending fields
            // are cleared because no asynchronous result follows.
            switch (type) {
                case PermissionType.CHANGE_RINGTONE:
                    setAudioAsType(item, 1);
                    break;
                case PermissionType.CHANGE_NOTIFICATION_SOUND:
                    setAudioAsType(item, 2);
                    break;
                case PermissionType.CHANGE_ALARM_SOUND:
                    setAudioAsType(item, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * First step when WRITE_SETTINGS is missing. After the user confirms, it opens the system's
     * manage-write-settings screen for this package with request code 50. onActivityResult then
     * re-checks canWriteSettings and continues to ensureStoragePermission with the saved type and
     * row.
     */
    private void ensureWriteSettingsPermission(int type, int item) {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        // Ask the user to grant WRITE_SETTINGS permission
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Start a Settings activity
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.lantevel.ilir7band"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument:
     * BUTTON_POSITIVE versus anything else. Back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Build the dialog
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Maps the request code back to a sound type and acts only when the first result is granted; a
     * denied or empty result does nothing visible. The pending fields are cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PermissionType.CHANGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPermissionItem, 1);
                }
                break;
            case PermissionType.CHANGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPermissionItem, 2);
                }
                break;
            case PermissionType.CHANGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null lastBadHtml makes every
     * non-null URI differ, and a null URI never differs.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean isDifferent = html != null && !html.equals(lastBadHtml);
        return isDifferent;
    }

    /**
     * Asks Audio296519_PlaylistManager to load the stored JSON playlist, passing maxAge in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Example: 24 *
     * 60 * 60 * 1000 = 86,400,000 ms, the 24 hours that onCreate and onRestart pass.
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296519.PlaylistManager.action.LOAD",null,this,Audio296519_PlaylistManager.class);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME","Audio296519_playlist.json");
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list itself is published through the manager's
     * static slot before the SAVE service starts.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296519.PlaylistManager.action.SAVE",null,this,Audio296519_PlaylistManager.class);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME","Audio296519_playlist.json");
        Audio296519_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist from an expander holding the path, automatic expand mode, the persisted
     * shuffle and repeat modes and this class name, with no addTracks call. It places that list in
     * the manager's static slot and sends EXPAND with the four resource array ids and
     * SAVE_AFTER_EXPANDING. The spinner it shows is collapsed by PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Expand the playlist
        Intent intent = new Intent("com.lantevel.ilir7band.Audio296519.PlaylistManager.action.EXPAND",null,getApplicationContext(), Audio296519_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio296519/playlist_778781_674900_296519";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio296519_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296519_track_files);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio296519_track_titles);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296519_track_descriptions);
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296519_track_types);

        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME","Audio296519_playlist.json");
        intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
        startService(intent);

        // Show progress view item
        showRefreshAction();
    }

    /**
     * True only with a bound cache service and a non-empty name whose cache path exists on disk.
     * It is called from the CacheSyncTask worker thread.
     */
    private static boolean hasCachedFile(Audio296519 activity, String fileName) {

        boolean cached = activity.cacheService != null && fileName != null && fileName.length() > 0 && (new File(activity.cacheService.getFilePath(fileName))).exists();
        return cached;

    }

    /**
     * Carries the service's position over to a freshly loaded or expanded list. If the service
     * holds the same playlist but a list not equal to ours, the service's current item is looked
     * up in the new list by item, then by URI, and that index becomes current. If the service
     * holds a different playlist, the method returns without touching it. Example: the service is
     * on index 4, whose item is now at index 6, so 6 becomes current.
     */
    private static void applyPlaylist(Audio296519 activity, Playlist playlist) {

        if (activity.audioService != null && playlist != null) {

            Playlist loadedPlaylist = activity.audioService.getPlaylist();
            if (loadedPlaylist != null) {

                // Init shuffle
                Playlist.init();

                if (!loadedPlaylist.isEqualTo(activity.playlist)) {

                    // Leave the service alone if it holds a different playlist
                    if (!loadedPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Get the current index from the loaded playlist and compare with current track
                    int loadedIndex = loadedPlaylist.getCurrentIndex();
                    // If the service list's current index still points at the item the service is
                    // playing, that index is reused as is; otherwise the item is searched for.
                    boolean equalTracks = loadedIndex != -1 && AudioItem.areSame(loadedPlaylist.getItem(loadedIndex), activity.audioService.getCurrentItem());

                    // Get the index of the current track in the new playlist (if any)
                    if (!equalTracks) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        loadedIndex = currentItem != null ? playlist.indexOf(currentItem) : -1;
                        if (loadedIndex == -1 && currentItem != null) {
                            loadedIndex = playlist.indexOf(currentItem.uri);
                        }
                    }

                    // If the index is valid, make it current in the new playlist
                    if (playlist.isValidIndex(loadedIndex)) {
                        playlist.setCurrentIndex(loadedIndex);
                    }

                }

                // Always make sure playback state is correct
                playlist.playbackState = activity.audioService.getState();

            }

            // Set the audio service playlist
            activity.audioService.setPlaylist(playlist);
            activity.audioService.skipCount = 0;

        }

    }

    /**
     * activeColor becomes the given accent. When the accent is -1 it takes the primary color of
     * the toolbar_theme attribute's theme, or keeps its old value if there is no such theme.
     * inactiveColor starts equal to activeColor and becomes the theme's secondary color derived
     * from it when a toolbar theme exists. Shuffle and repeat are tinted inactive until the
     * indicator updates run.
     */
    private void applyColorTheme(int toolbarTheme) {
        // Main color for the playback controls

        if (toolbarTheme != -1) {
            activeColor = toolbarTheme;
        }
        else {

            // Fall back on the toolbar theme's color
            int defaultTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, defaultTheme));
            }

        }

        // Color for shuffle and repeat icons
        inactiveColor = activeColor;
        int defaultTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (defaultTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, defaultTheme), activeColor);
        }

        // Colors for playback controls
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update colors for Shuffle and Repeat indicators
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The blinker also uses currentTimeView, so blinking does nothing until this method has found
     * the view once.
     */
    private void setCurrentTimeText(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    private void setTotalTimeText(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    }

    private void setTrackTitle(String title) {
        // statusText records the last requested title even when the view is missing. It is saved
        // in onSaveInstanceState and compared against the no_track placeholder by the service
        // receiver.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    //==============================================================================================
    //===  General Abstract methods  ===============================================================
    //==============================================================================================

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296519_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor()  { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing
    }

    //==============================================================================================
    //===  Overrides: Activity  ====================================================================
    //==============================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 50 is the write-settings screen opened by ensureWriteSettingsPermission. The
        // chain continues only if write access is now available and both pending fields are still
        // set; if access is missing, the request is dropped.
        if (requestCode == 50) {
            // Check the new WRITE_SETTINGS state regardless of the result code
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the UI and the playlist. It inflates the control bar, wires each control to onClick,
     * sets up the list and restores track-info and refresh-menu state. It then starts a manager
     * load for an expandable list, builds a fixed list from resources, or, when the manager is
     * already busy, only restores the spinner and waits for the manager's broadcast. Services are
     * bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //
        // Toolbar
        //
        setToolbarTitle(R.string.Audio296519_activity_title);

        //
        // Control buttons
        //
        {
            // setInflatedId(-1), the value of View.NO_ID, lets the inflated root keep the id
            // declared in its own layout. A failed inflate hides the stub.
            ViewStub layoutStub = (ViewStub)findViewById(R.id.music_controls);
            if (layoutStub != null) {
                layoutStub.setLayoutResource(R.layout.music_controls);
                layoutStub.setInflatedId(-1);
                View inflated = layoutStub.inflate();
                if (inflated == null) {
                    layoutStub.setVisibility(View.GONE);
                }
            }
        }

        // Play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous button
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Next button
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Shuffle indicator
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Repeat indicator
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes never resize the RecyclerView itself, so full redraws
        // through notifyDataSetChanged do not trigger a relayout of the parent.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Whether track info was being fetched or shown
        boolean handlerInit = false;
        // Read once; later passed to AppInfo.getName to build the fallback share text.
        if (themeStyle == -1) {
            themeStyle = AppInfo.getId(this);
        }

        // Restore state
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a fetch was interrupted. Together with showingTrackInfo
            // it selects a max age of 0 for the playlist load below.
            if (pendingTrack != null) {
                handlerInit = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner flags are restored so onCreateOptionsMenu can restart the refresh spinner if
            // a load was still running.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        pendingAutoPlay = false;
        // When the manager is already loading or expanding, its broadcast delivers the list, so no
        // new request is sent.
        if (!Audio296519_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296519_track_types, R.array.Audio296519_track_files);
            if (playlistExpandable) {

                // Show the refresh action and load the saved playlist
                needRefreshAction = true;
                loadPlaylist(handlerInit == true || showingTrackInfo == true ? 0 : 24 * 60 * 60 * 1000); // 24 hour cache

            }
            else {

                // Create the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio296519/playlist_778781_674900_296519";

                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once, with no manager round trip or spinner.
                expander = expander.addTracks(
                        this,
                        R.array.Audio296519_track_files,
                        R.array.Audio296519_track_titles,
                        R.array.Audio296519_track_descriptions,
                        R.array.Audio296519_track_types);

                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                populateList();

            }

        }
        else {

            // After recreation these flags came from the bundle; only a fresh instance recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio296519_track_types, R.array.Audio296519_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If we're currently expanding the playlist, show the progress
            if (Audio296519_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }

        // Set stream for volume buttons to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad view
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the current screen rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            currentRotation = display.getRotation();
        }

        // -1 selects the theme fallback; onToolbarSwatchReady applies the real accent color again.
        applyColorTheme(-1);

    }

    /**
     * Creates each of the two managed dialogs once; their content is filled in onPrepareDialog,
     * which runs before each show. trackInfoView is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            // Track Info
            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog so it is built fresh
                // next time. With no task running, the dialog just closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the task if it's still running, remove pending item
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;

    }

    /**
     * Keeps the refresh item only for expandable lists and stores it in refreshItem for
     * showRefreshAction. A spinner requested before the menu existed (startProgressWhenReady) is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,menu);

        // Show share icon on toolbar or in overflow menu
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }

            }

        }
        else {
            menu.removeItem(R.id.share);
        }

        // Update the progress item state
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    /**
     * Cancels any metadata fetch and drops the pending item and the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop the task if it's still running, remove pending item
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;

    }

    /**
     * Returns true for the items it handles and otherwise defers to the superclass. Repeat items
     * need a playlist. The shuffle items change the mode and then still fall through to the
     * superclass. Stop sends the service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first because the expanded list is repopulated and
                // populateList scrolls back to that stored row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK,null);
                    handled = true;
                }
                break;

            //
            // Share
            //
            case R.id.share:

                // Create the message to share
                String message = "";
                // Share text priority: the prepared service's now-playing text plus the URI of a
                // shareable current item, then the playlist's current item via describeNowPlaying,
                // then the app name.
                if (audioService != null && audioService.isPrepared()) {

                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))  {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getName(this,themeStyle));
                }

                // Create the intent to send the message
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                // Send the message
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:

                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;

        }

        return handled || super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save current playback state
        savePlaybackState();

        // onRetainCustomNonConfigurationInstance sets this flag during a configuration change;
        // every pause clears it.
        isRetaining = false;

    }

    /**
     * For the info dialog, each section (artist, album, year, stream info, description) shows its
     * heading, rule and text only when its string is non-empty. For the progress dialog, it starts
     * the fetch that matches pendingTrack: MetadataFetchTask for live streams unless the URI is
     * the last bad one, AssetInfoTask for assets, RemoteInfoTask otherwise. The running task is
     * kept in infoTask so cancel and onDestroy can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Fill in the track info view
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The saved offset is applied in a posted runnable, after the
                                    // new description text has been laid out.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }

        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {

            // With no pending track, the progress dialog is removed on the next handler turn
            // and the error shown.
            final AudioItem item = pendingTrack;
            if (item != null) {

                if (item.mediaType.isLiveStream()) {

                    // Fetch the stream metadata unless this URI was the last bad one
                    if (isDifferentFromLastHtml(item.uri)) {
                        // pendingTrack stays set while the task runs; showTrackInfo clears it on
                        // completion.
                        pendingTrack = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackInfoResolveListener(this, item));
                        infoTask = fetchTask;
                        fetchTask.execute(new String[] {item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }

                }
                else {

                    pendingTrack = item;
                    TrackInfoMetadataListener listener = new TrackInfoMetadataListener(this, item);

                    if (item.isAsset()) {

                        // Read the metadata from the asset file
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder and the item URI are joined with a slash; with
                            // no or empty folder the URI is used alone. Example: folder F and uri
                            // a.mp3 give F/a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // If the asset can't be opened, the pending state is cleared and the
                            // info dialog still opens with the item's own title and description.
                            // This way the progress dialog is always removed.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new ShowItemInfoRunnable(this, item));
                            }
                        }

                    }
                    else {

                        // Read the metadata from the remote file
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        // Remote non-live items have their metadata read from the URI by
                        // RemoteInfoTask through the same listener as assets.
                        remoteTask.execute(new String[] {item.uri});

                    }

                }
            }
            else if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }

        }

    }

    /**
     * Each time the menu opens, it checks the submenu items that match the persisted modes. Any
     * mode other than SEQUENTIAL counts as shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the correct shuffle mode menu item
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleSubItem = shuffleMenu.findItem(getPlaylistMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }

        // Check the correct repeat mode menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {

                int subItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatSubItem = repeatMenu.findItem(subItemId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react to a restart. EXPANDED triggers a fresh expansion, SAVED a
        // load with the 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {

            AdManager.refresh();

            // Reload content if the playlist has been saved or expanded
            PlaylistStatus status = Audio296519_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change; onPause clears it again.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate restores: the pending track, the info strings and scroll offset, the
     * spinner flags and the title text. The scroll offset is read from the live dialog only while
     * it is showing. Otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save information about pending track info
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo",pendingTrack);
        }
        outState.putString("LastBad7Html",lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);

        // Save information about track info dialog
        if (showingTrackInfo && trackInfoView != null) {

            // Save scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save state of refresh menu item
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Binds the AudioService and registers the four receivers. The receivers stay registered
     * until onStop. The seek bar is resynced last, after binding has been started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the current player type
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind while one is in flight. It is reset only in onStop,
        // after unbinding.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playIntent = new Intent("com.lantevel.ilir7band.audio.action.START",null,this, AudioService.class);

            playIntent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);

            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);

        }
        // The cache binding has no in-flight flag; cacheBound turns true only when
        // onServiceConnected runs.
        if (!cacheBound) {
            bindService(new Intent("com.lantevel.ilir7band.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for AudioService broadcasts
        if (audioServiceReceiver == null) {

            // Create the broadcast filter
            IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.broadcast.STATE_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantevel.ilir7band.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }

        }

        // Register for SetRingtoneService broadcasts
        if (setRingtoneReceiver == null) {

            // Create the broadcast filter
            IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantevel.ilir7band.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }

        }

        // Status changes, completed downloads, already-cached hits and loads all redraw the list;
        // only the two download results can also start playback.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Register for Playlist Manager broadcasts
        if (playlistManagerReceiver == null) {

            // Create the broadcast filter
            IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantevel.ilir7band.Audio296519.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }

        }

        // With no service reference this only disables the seek bar; onServiceConnected calls it
        // again once bound.
        updateSeekBar();

    }

    /**
     * Mirrors onStart. It saves the playlist unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the four receivers, and forgets
     * seekBar and trackTitleView so they are looked up again after a restart. Nulling the receiver
     * fields lets onStart register fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist (but only if it isn't being saved or expanded)
        if (playlistExpandable) {
            if (!Audio296519_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel the cache sync task if still running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the AudioService broadcast receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtoneService broadcast receiver
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Unregister the Playlist Manager broadcast receiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Collapses any running spinner and cancels a deferred spinner request.
        hideRefreshAction();

    }

    //==============================================================================================
    //===  Overrides: AndromoActivity  =============================================================
    //==============================================================================================

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int colorAccent) {

        // -1 means no status bar color, so the control bar keeps its background. The accent is
        // still applied, and a -1 accent makes applyColorTheme fall back to the theme.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;

            // Set the background color of the music controls
            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(colorAccent);

    }

    //==============================================================================================
    //===  Overrides: PlaylistAdapter listeners  ===================================================
    //==============================================================================================

    @Override
    public final void onTrackClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {

            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();

        }

    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // The menu group id encodes the action, and the item id holds the row position.
        // onContextItemSelected reads both back. The groups used here are 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel
        // download and 19 delete download; these differ from setAudioAsType's type codes.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        // A null item still gets the sound and share entries under a generic header, but no info
        // or cache entries.
        AudioItem item = playlist.getItem(position);
        if (item != null) {

            // Title
            menu.setHeaderTitle(item.title);

            // Track info entry
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

        }
        else {

            menu.setHeaderTitle(R.string.audio_context_menu_title);

        }

        // Set as Ringtone
        if (ringtoneEnabled && isWifiOnly()) {
            menu.add(1,position,Menu.NONE,R.string.audio_context_menu_ringtone);
        }

        // Set as notification sound
        if (notificationEnabled) {
            menu.add(2,position,Menu.NONE,R.string.audio_context_menu_notification_sound);
        }

        // Set as alarm sound
        if (alarmEnabled) {
            menu.add(3,position,Menu.NONE,R.string.audio_context_menu_alarm_sound);
        }

        // Share
        if (shareEnabled) {
            menu.add(4,position,Menu.NONE,R.string.audio_context_menu_share);
        }
        // Remote files can be downloaded into the cache and deleted from it.
        if (item != null && item.isCacheable()) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }

    }

    /**
     * Reads the group id as the action and the item id as the playlist position. An item id of -1,
     * and any unknown group, go straight to the superclass. Every known group reports handled
     * whether or not it acted, for example when a needed service is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        AudioItem audioItem;
        int itemId = item.getItemId();
        if (itemId != -1) {

        switch (item.getGroupId()) {

            // Set audio file as ringtone
            case 1:

                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // If WRITE_SETTINGS is already available the flow goes straight to the
                        // storage check; otherwise the user is sent to the settings screen first,
                        // and onActivityResult resumes with the same type and position.
                        ensureStoragePermission(PermissionType.CHANGE_RINGTONE, itemId);
                    }
                    else {
                        ensureWriteSettingsPermission(PermissionType.CHANGE_RINGTONE, itemId);
                    }
                }

                break;

            // Set audio file as notification sound
            case 2:

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PermissionType.CHANGE_NOTIFICATION_SOUND, itemId);
                    }
                    else {
                        ensureWriteSettingsPermission(PermissionType.CHANGE_NOTIFICATION_SOUND, itemId);
                    }
                }

                break;

            // Set audio file as alarm sound
            case 3:

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PermissionType.CHANGE_ALARM_SOUND, itemId);
                    }
                    else {
                        ensureWriteSettingsPermission(PermissionType.CHANGE_ALARM_SOUND, itemId);
                    }
                }

                break;

            // Share audio item
            case 4:
                Intent shareIntent = null;

                if (shareEnabled) {

                    if (playlist != null) {

                        AudioItem audio = playlist.getItem(itemId);
                        if (audio != null) {

                            // Create the message to share
                            String message = describeNowPlaying(audio);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,AppInfo.getName(this,themeStyle));
                            }

                            // Create the intent to send the message
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }

                // If there was a valid intent, send to the share handler
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                break;

            // Show Track Information
            case 6:
                if (playlist != null) {

                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {

                        if (audioItem.mediaType.isLiveStream()) {
                            // pendingTrack must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the fetch.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        } else {
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }

                }

                break;

            // Download and play
            case 11:
                {
                    AudioItem item1 = playlist == null ? null : playlist.getItem(itemId);
                    if (item1 != null && item1.isCacheable() && !item1.mediaType.isLiveStream()) {

                        // Queue the file for autoplay
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, true);
                        }
                        else {
                            Intent dlIntent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", item1.uri);
                            dlIntent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", true);
                            startService(dlIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                    }
                }

                break;

            // Start download
            case 12:
                {
                    AudioItem item1 = playlist == null ? null : playlist.getItem(itemId);
                    if (item1 != null && item1.isCacheable() && !item1.mediaType.isLiveStream()) {

                        // Queue the file
                        if (cacheService != null) {
                            // The same request without autoplay, so a finished download only
                            // redraws the list.
                            cacheService.download(item1.uri, false, false);
                        }
                        else {
                            Intent dlIntent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", item1.uri);
                            dlIntent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }

                    }
                }

                break;

            // Cancel download
            case 13:

                if (playlist != null && cacheService != null) {

                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }

                }

                break;

            // Play now
            case 14:

                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Replay now
            case 15:

                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Pause
            case 16:

                // Acts only when the service holds this playlist and the row is its current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.skipCount = 0;
                    audioService.setPreserveState(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);

                }

                break;

            // Stop
            case 17:

                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.skipCount = 0;
                    audioService.setPreserveState(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            // Reset
            case 18:

                if (audioService != null && playlist != null) {

                    boolean updateNeeded = false;

                    // For the current track the service seeks to 0 and the stored progress is
                    // cleared. For any other row only the stored progress is cleared, which needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.skipCount = 0;
                        audioService.setPreserveState(false);
                        audioService.seekTo(0);

                        // Clear the item's progress value
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }

                        updateNeeded = true;
                    }
                    else if (cacheService != null) {
                        // If the track isn't playing just clear its progress value
                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        updateNeeded = true;
                    }

                    // Update the view
                    if (updateNeeded) {

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }

                }

                break;

            // Delete file
            case 19:
                if (playlist != null) {

                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {

                        // Deletes through the bound cache service, or with a DELETE intent naming
                        // the URI when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                        }
                        else {
                            Intent delIntent = new Intent("com.lantevel.ilir7band.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", item1.uri);
                            startService(delIntent);
                        }

                    }

                }

                break;

            // Call parent class
            default:

                return super.onContextItemSelected(item);

        }

        handled = true;

        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    //==============================================================================================
    //===  Overrides: View.OnClickListener  ========================================================
    //==============================================================================================

    @Override
    public void onClick(View view) {

        // Handles control taps by view id. Play hands this playlist to the service and plays its
        // current index. Prev and next go to the service only when it holds this playlist;
        // otherwise they move the local index and redraw. Shuffle toggles, and repeat cycles OFF,
        // ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            // Start playing the current playlist from the current index

            if (audioService != null) {

                // Set the playlist
                audioService.setPlaylist(playlist);
                audioService.skipCount = 0;

                // Start the audio player
                Intent playIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());

                // Unlike playTrackAt, this path sends PLAYER_TYPE 0 and leaves the service's
                // preserve-state flag untouched.
                playIntent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX",playlist != null ? playlist.getCurrentIndex() : 0);

                playIntent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();

            }

        }
        else if (id == R.id.pause) {

            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                startService(pauseIntent);
            }

        }
        else if (id == R.id.stop) {

            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                startService(stopIntent);
            }

        }
        else if (id == R.id.prev) {

            // If the AudioService is playing this playlist tell it; otherwise
            // update the current index in the local Playlist object
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null) {
                // No service list to steer, so only the local current index moves and the redraw
                // shows the new current row.
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else if (id == R.id.next) {
            // Go to the next playlist item

            // If the AudioService is playing this playlist tell it; otherwise
            // update the current index in the local Playlist object
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else if (id == R.id.indicator_shuffle) {

            // Toggle the shuffle mode
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        }
        else if (id == R.id.indicator_repeat) {

            // Update the repeat indicator and mode
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {

                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;

            }

        }

    }

    //==============================================================================================
    //===  Methods  ================================================================================
    //==============================================================================================

    private void showRefreshAction() {

        // Expanding the refresh item's action view shows the spinner. Before the menu exists the
        // request is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the spinner and clears the deferred request, so a later menu build does not start
     * it.
     */
    void hideRefreshAction() {

        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;

    }

    /**
     * Resyncs the seek bar, times, title and buttons with the service. If the service does not
     * hold this playlist, the bar is disabled. Before the service is prepared the bar is only
     * zeroed. Once prepared, max is the duration, a position or duration of -1 shows as 0:00, and
     * progressUpdater is scheduled while playing. Each call installs a fresh change listener that
     * seeks the service only on user drags.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            // If our AudioService is playing this playlist, make sure UI is in sync
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());
                    // A null title view means the title has not been shown since playTrackAt or
                    // onStop, so it is refreshed from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Position is -1 if it isn't known yet
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Duration is -1 if it isn't known
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(formatTime(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Keep the progress updated while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // If the user moved the thumb, seek the player and update the time
                        if (fromUser && audioService != null) {

                            // A drag while the service holds another playlist only moves the time
                            // text.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));

                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                });

                // Buttons follow isPlaying, so a prepared but paused track shows Play.
                updatePlayPauseButtons(audioService.isPlaying());

            }
            else {

                // Disable UI
                seekBar.setEnabled(false);

            }

        }

    }

}
