/*
 * Runs playback in a service. Start intents carry play, pause, stop, next and previous commands,
 * while bound screens read the state and set the playlist. Every change goes out as a broadcast.
 * The playlist is shared with the screens: the service moves its current index, mirrors each state
 * into it and reads its repeat mode. A track plays by building a fresh MediaPlayer, choosing an
 * asset, a cached file or the remote uri as its source, and preparing it asynchronously;
 * onPrepared starts it and onCompletion advances. Errors broadcast a message and stop playback.
 */
package com.lantevel.ilir7band;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, and tells the screens what it does by
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.lantevel.ilir7band.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lantevel.ilir7band.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lantevel.ilir7band.audio.action.STOP";
    private static final String ACTION_NEXT = "com.lantevel.ilir7band.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.lantevel.ilir7band.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.lantevel.ilir7band.extra.TRACK_INDEX";

    /**
     * Tracks skipped in a row because they could not be played.
     */
    public int skipCount;

    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Only setState changes this, and it copies the same value into the playlist, so both agree
     * while a playlist is set.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * When true, setPlaylist swaps playlists without stopping playback.
     */
    private boolean preserveState;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no command, so the call then does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without an index extra the current track is used, or 0 when no playlist is set yet.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            // Resuming applies only to the paused current track; any other index, or a stopped or
            // preparing player, starts preparation from the beginning.
            if (state == PlaybackState.Paused && playlist != null && playlist.isCurrent(index)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause request while Preparing or Stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // Whatever index the move leaves current is played, regardless of what moveNext
                // returns.
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.movePrevious();
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Starts preparing the track at the given index of the playlist.
     */
    private void play(int index) {
        // Any earlier player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // When no playlist is set or getItem gives null, the state ends as Stopped with no player.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // The index is made current before any broadcast, so the state and text broadcasts report
        // the new track.
        playlist.setCurrentIndex(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // For example folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                // folder uses the uri alone.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player has already taken its source from the descriptor, so the descriptor
                // can be closed here.
                fd.close();
            } else if (AudioCacheService.running != null && AudioCacheService.running.isCached(item.uri)) {
                // A finished download is played from its local file instead of over the network.
                player.setDataSource(AudioCacheService.running.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before the text broadcast, because getNowPlayingText returns an
            // empty string while Stopped.
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException e) {
            // A source that fails to open goes through the same path as a playback error: message
            // broadcast, skip count raised, then stop.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that reached the prepared state ends the run of failures.
        skipCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After the last track the playlist stops, unless all tracks repeat.
        if (playlist.moveNext(Playlist.AdvanceReason.COMPLETED) || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
        // TRACK_CHANGED is sent after play or stop has already sent its state broadcast.
        sendBroadcast(newBroadcast("com.lantevel.ilir7band.broadcast.TRACK_CHANGED"));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        skipCount++;
        Intent error = newBroadcast("com.lantevel.ilir7band.broadcast.ERROR");
        // The message is built before stop(), because after stop getNowPlayingText returns an
        // empty string.
        error.putExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText()));
        sendBroadcast(error);
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast("com.lantevel.ilir7band.broadcast.STATE_CHANGED");
        intent.putExtra("com.lantevel.ilir7band.extra.STATE", newState.name());
        intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
        // The current item goes as a Parcelable extra; it is null when no playlist is set.
        intent.putExtra("com.lantevel.ilir7band.extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the player another playlist. Unless the state is preserved, playback stops when the
     * playlist is not the same one.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // stop() runs before the swap, so the Stopped state is written into the old playlist.
        if (!preserveState && playlist != null && !playlist.isSamePlaylist(newPlaylist) && state != PlaybackState.Stopped) {
            stop();
        }
        playlist = newPlaylist;
    }

    public void setPreserveState(boolean preserveState) {
        this.preserveState = preserveState;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // Empty while Stopped, even when the playlist has a current item.
        return item != null && state != PlaybackState.Stopped ? item.title : "";
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        // Only these states have a prepared player, so the getters below return -1 otherwise
        // instead of calling it.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * @return True while playing a remote track that is not in the cache.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Live streams count too; only assets and finished downloads are excluded, and nothing
        // counts unless the state is Playing.
        return isPlaying() && item != null && !item.isAsset() && !(AudioCacheService.running != null && AudioCacheService.running.isCached(item.uri));
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The broadcast carries the requested position; nothing is sent when no track is
            // prepared.
            player.seekTo(position);
            Intent intent = newBroadcast("com.lantevel.ilir7band.broadcast.POSITION_CHANGED");
            intent.putExtra("com.lantevel.ilir7band.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode has
        // no effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
