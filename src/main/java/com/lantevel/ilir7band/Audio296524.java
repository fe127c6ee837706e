package com.lantevel.ilir7band;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import java.io.File;
import java.io.IOException;

public class Audio296524 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sFirstRun = true;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable queries
   * it with this activity and the "material" key.
   */
  private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
  /**
   * Last toolbar background from onToolbarSwatchReady other than -1; it is painted onto the music
   * controls bar.
   */
  private int toolbarColor;
  /**
   * Copy of the text last passed to setTrackTitle. It survives recreation under the StatusText key
   * and is compared with the no_track string to decide whether a stopped player should blank the
   * title.
   */
  private String statusText;
  /**
   * Set by serviceConnection once AudioService binds and cleared only in onDestroy, so after
   * onStop it can still reference the unbound service; every use checks it for null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Bound AudioCacheService, set by cacheConnection and null until the first bind completes; the
   * download and delete menu actions fall back to start-service intents while it is null.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Sync pass started on each cache connection; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of the track info dialog (id 2), inflated in onCreateDialog and reused by
   * onPrepareDialog to fill it and by onSaveInstanceState to read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied
   * after the description is shown; showShoutcastInfo resets it to 0 for fresh metadata.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the dialog's model: fetch callbacks fill them, onPrepareDialog shows
   * each non-empty one, and onSaveInstanceState carries them over recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched behind the progress dialog (id 3). A non-null value means
   * a fetch is pending; it is saved as a parcelable and cleared when results arrive or the fetch
   * is cancelled or fails.
   */
  AudioItem trackInfoItem;
  /**
   * Running metadata or tag reader task, kept so the progress dialog's cancel handler and
   * onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri compared by isNewBadHtml: a live stream whose uri equals it gets empty Shoutcast info
   * without a network fetch. It survives recreation under the LastBad7Html key.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource track list has to be expanded by the playlist manager; such playlists
   * are loaded from and saved to Audio296524_playlist.json instead of being built in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * Request to play track 0 as soon as both playlist and service are available; refreshAdapter and
   * onServiceConnected consume it, and onCreate resets it to false.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item whose action view is expanded as a busy indicator; null while the menu is
   * not built or when refresh is removed from it.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a showRefreshIcon call made before refreshItem existed, so onCreateOptionsMenu can
   * start the indicator once the menu is built.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh action stays in the options menu; it follows playlistExpandable when set
   * in onCreate.
   */
  private boolean needRefresh;
  /**
   * True while the track info dialog is open; its OK and cancel handlers clear it, and it changes
   * the playlist load age in onCreate.
   */
  boolean showingTrackInfo;
  /**
   * Playlist shown in the list. It can be the very instance the service holds, since
   * onServiceConnected adopts the service's copy when isSamePlaylist matches, and then index
   * changes made here also move the service's playlist.
   */
  private Playlist playlist;
  private CacheTask cacheObserver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate fills it from AppInfo.getId; passed to AppInfo.getName when share text falls
   * back to the app name.
   */
  int artworkStyle = -1;
  /**
   * pendingType and pendingFlags hold a ringtone request (menu group 1 to 3 and track index) while
   * permission prompts are open; -1 in either means nothing is pending.
   */
  private int pendingType = -1;
  private int pendingFlags = -1;
  /**
   * Player type read from PodcastPreferences in each onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * normalColor tints the transport buttons and labels and accentColor the shuffle and repeat
   * indicators; applyColorScheme replaces both from the theme or the toolbar swatch.
   */
  private int normalColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBound follows the connection callbacks; serviceStarting marks a bind in flight so
   * onStart and playTrack do not bind twice. onStop resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * Switches that decide which entries the track context menu offers and whether the matching
   * handlers in onContextItemSelected act.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Keeps the share entry in the options menu as an always-visible action; when false the entry is
   * removed.
   */
  private boolean shareActionEnabled = true;
  /**
   * Phase of the blinking time label; each blinker tick shows the label when true, hides it when
   * false, then flips the flag.
   */
  private boolean currentTimeVisible = false;
  /**
   * Created with the activity, so its posts run on the main thread; fetch callbacks use it to
   * change dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int rotation = -1;

  /**
   * Connection to AudioService. On connect it reconciles playlists: if the service holds a
   * non-empty playlist that isSamePlaylist as ours, the activity adopts the service's instance and
   * shows it; if the service has none or an empty one, it receives ours; a different non-empty
   * playlist is left playing untouched.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      // A paused player makes the current time label blink, just as a Paused broadcast does.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            // The skip counter is reset and state preservation turned off whenever the service is
            // re-linked with this playlist, as at every other handover in this class.
            audioService.skipCount = 0;
            audioService.setPreserveState(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.skipCount = 0;
          audioService.setPreserveState(false);
        }
        // A pending auto-play starts track 0 here when the service connects after the playlist was
        // ready.
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService: it selects this activity's cache file, then starts a
   * CacheSyncTask that brings cache states in line with the player.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      // Runs before the sync task is created, so the task's hasItem and getItem calls see this
      // activity's cache file.
      cacheService.switchCacheFile("Audio296524_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio296524.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheObserver = null;
    }
  };

  // Toggles the current time label while playback is paused.
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        // 0 is View.VISIBLE and 4 is View.INVISIBLE, so the label blinks while its space in the
        // row stays reserved.
        if (currentTimeVisible) {
          currentTimeView.setVisibility(0);
        } else {
          currentTimeView.setVisibility(4);
        }
        currentTimeVisible = !currentTimeVisible;
      }
    }
  });

  /**
   * Progress ticker: copies the service position into the seek bar and label, then reposts itself
   * every 1000 ms only while the service reports playing, so it ends by itself after a pause or
   * stop.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // -1 means the service has no position; the label then shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * Share text for an item. A title with details gives, for title Song, artist Band and year 1999,
   * "Song (Band, 1999)"; album Live alone gives "Song (Live)". A shareable item then gets a space
   * and its uri. Without a title the uri alone is used, and the text is empty for a null item or
   * missing uri; the result is always wrapped by the listening_to format.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text;
    if (item != null) {
      text = item.title;
      if (text != null && text.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String s = text + " (";
          if (hasArtist) {
            s = s + artist;
            if (hasAlbum) {
              s = s + ", " + album;
            }
            if (hasYear) {
              s = s + ", " + year;
            }
          } else if (hasAlbum) {
            s = s + album;
            if (hasYear) {
              s = s + ", " + year;
            }
          } else if (hasYear) {
            s = s + year;
          }
          text = s + ")";
        }
        if (item.isShareable()) {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Storage step of setting a ringtone, notification or alarm sound: it checks
   * WRITE_EXTERNAL_STORAGE, where 0 is PERMISSION_GRANTED. When granted it maps menu type 1, 2, 3
   * to ringtone type 1, 2, 4 and ends the request; otherwise it asks, showing a rationale dialog
   * first when the platform says so, and passes the type as request code so
   * onRequestPermissionsResult can finish the job.
   */
  private void startPermissionFlow(int type, int itemIndex) {
    this.pendingType = type;
    this.pendingFlags = itemIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; only OK keeps the pending request and
            // asks the system, with pendingType as request code.
            switch (which) {
              case -2:
                pendingType = -1;
                pendingFlags = -1;
                break;
              case -1:
                ActivityCompat.requestPermissions(Audio296524.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
                break;
              default:
                pendingType = -1;
                pendingFlags = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingFlags = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    } else {
      switch (type) {
        case 1:
          setRingtoneFromItem(itemIndex, 1);
          break;
        case 2:
          setRingtoneFromItem(itemIndex, 2);
          break;
        case 3:
          setRingtoneFromItem(itemIndex, 4);
          break;
        default:
          break;
      }
      // The request is finished once acted on, so stale values cannot reach later permission
      // callbacks.
      this.pendingType = -1;
      this.pendingFlags = -1;
    }
  }

  /**
   * Asks Audio296524_PlaylistManager to load the saved playlist file, passing how old a saved copy
   * may be in milliseconds (86400000 is 24 hours). The answer arrives at PlaylistManagerReceiver
   * as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.lantevel.ilir7band.Audio296524.PlaylistManager.action.LOAD", null, this, Audio296524_PlaylistManager.class);
    intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296524_playlist.json");
    intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Metadata that is the very TrackInfo2.empty() instance counts as none. For example, item
   * title "Radio" with song "Hit" gives "Radio", two line separators, then "Hit". Artist, album
   * and year are cleared so their sections hide.
   */
  private void setShoutcastTrackInfo(AudioItem item, TrackInfo2 metadata) {
    if (metadata != null && metadata != TrackInfo2.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Five lines: online or offline status, current and unique listeners, peak, maximum and
      // bitrate, joined by the platform separator with none after the last.
      trackInfoShoutcast = new StringBuilder()
          .append(metadata.online != 0 ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
          .toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Reached from the Shoutcast fetch callback and from onPrepareDialog for a uri matching
   * lastBadHtml. It clears the pending-fetch fields first, then posts to the handler so the
   * progress dialog is removed and the info dialog shown on the main thread, scrolled to the top.
   */
  void showShoutcastInfo(final AudioItem item, final TrackInfo2 metadata) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          setShoutcastTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL, and any unlisted value, restores the shuffle icon in accentColor; SHUFFLE only
   * switches the tint to normalColor and keeps whatever drawable is set.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist and reshuffles it, then to the service's playlist,
   * reshuffling that one only when hasSameShuffle reports a different order from ours or when we
   * have no playlist. The mode is committed synchronously as PLAYLIST_MODE, the value every
   * getPlaylistMode call reads, and a toast appears only for a non-empty message; the options menu
   * passes null.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameShuffle(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.lantevel.ilir7band.AudioActivity", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF, and any unlisted value, shows the plain repeat icon in accentColor; ONE_TRACK shows the
   * repeat-one icon and ALL_TRACKS the plain icon, both ending tinted with normalColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pushes the mode to the service and the local playlist, redraws the indicator and commits
   * REPEAT_MODE, which getRepeatMode reads back.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.lantevel.ilir7band.AudioActivity", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One click listener serves both OK and Cancel, so callers branch on the button id; dismissal by
   * back or an outside touch goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause instead of play only when playback is on and the service holds this activity's
   * playlist; 8 is View.GONE and 0 View.VISIBLE. Both buttons are looked up lazily and cached.
   */
  private void updatePlayButtons(boolean playing) {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(0);
      } else {
        pauseButton.setVisibility(8);
      }
    }
  }

  /**
   * True only with a bound cache service, a non-empty url and an existing file at the cache path
   * the service gives for it.
   */
  private boolean isCachedFileAvailable(String url) {
    return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
  }

  /**
   * True when url is non-null and differs from lastBadHtml, so while no bad uri is recorded any
   * non-null url counts as new.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Settings step for ringtone actions when WRITE_SETTINGS is not granted: OK opens the system
   * screen for this package with request code 50, and onActivityResult resumes startPermissionFlow
   * with the stored pending values; Cancel or dismissal clears them.
   */
  private void requestWriteSettingsPermission(int type, int itemIndex) {
    this.pendingType = type;
    this.pendingFlags = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case -2:
            pendingType = -1;
            pendingFlags = -1;
            break;
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.lantevel.ilir7band"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingType = -1;
            pendingFlags = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingFlags = -1;
      }
    });
  }

  // Keeps the service's current track and state when it plays an equivalent playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.init();
        // When isEqualTo reports that the service already holds the activity's current playlist,
        // index carry-over is skipped and only the state is copied. Otherwise the new list is
        // taken only if it isSamePlaylist as the service's; a different playlist returns early and
        // the service keeps its own.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's own index is reused while it still points at the service's current item;
          // otherwise that item is looked up in the new list, first as an item and then by uri,
          // and a -1 result leaves the new list's index as it was.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state before it replaces the service's
        // playlist with the skip counter reset.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.skipCount = 0;
    }
  }

  /**
   * One Toast is created lazily and reused; each call sets its text and shows it again, and null
   * or empty messages are dropped.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A color of -1 means take the toolbar theme's primary color; if the theme attribute is missing,
   * normalColor keeps its previous value. accentColor is the theme's secondary color derived from
   * normalColor, or normalColor itself without a theme. Transport buttons and time and title
   * labels get normalColor and the two mode indicators accentColor, which updateShuffleIndicator
   * and updateRepeatIndicator may later override.
   */
  private void applyColorScheme(int color) {
    if (color == -1) {
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
      }
    } else {
      normalColor = color;
    }
    accentColor = normalColor;
    int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), normalColor);
    }
    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(normalColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(normalColor);
    }
    ImageView prevImage = (ImageView) findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(normalColor);
    }
  }

  /**
   * Checks before handing work to SetRingtoneService: external storage must be mounted, the index
   * must name an item, live streams are refused, and a ringtone (type 1) is refused on devices
   * without telephony. Each refusal is a long toast naming the sound type; on success the service
   * receives the item, the playlist folder and the type.
   */
  private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(itemIndex)) {
          item = playlist.getItem(itemIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.mediaType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Moves the local cursor to index, then, only if the adapter has an item there and the service
   * exists, hands the playlist to the service and starts its play action with TRACK_INDEX.
   * titleView is dropped so the next updateSeekBar fetches the now-playing text again. If the
   * service is not bound the same intent binds it, flag 1 being BIND_AUTO_CREATE; otherwise the
   * seek bar refreshes at once.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.skipCount = 0;
      audioService.setPreserveState(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", index);
      startService(intent);
      titleView = null;
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, serviceConnection, 1);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Yields "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps ringtone types 1, 2 and 4 to the ringtone, notification and alarm labels; any other value
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String name;
    switch (ringtoneType) {
      case 1:
        name = getString(R.string.ringtone);
        break;
      case 2:
        name = getString(R.string.notification_sound);
        break;
      case 4:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  /**
   * Also stores the text in statusText so it can be saved with the instance state and compared
   * later.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Builds an empty playlist template carrying the asset path, the stored shuffle and repeat modes
   * and this class name, places it in the manager's static slot, then sends EXPAND with the four
   * track resource arrays and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED,
   * which hides the busy indicator started here, as an ERROR broadcast with ERROR_EXPANDING status
   * does.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.lantevel.ilir7band.Audio296524.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio296524_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio296524/playlist_778781_674900_296524";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio296524_PlaylistManager.setPlaylist(expander.build());
    intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296524_track_files);
    intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296524_track_titles);
    intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296524_track_descriptions);
    intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296524_track_types);
    intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296524_playlist.json");
    intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshIcon();
  }

  /**
   * Creates the adapter on first use, with this activity as click and context menu listener, and
   * afterwards only swaps its playlist. It scrolls to the listIndex saved by savePreferences, 0 by
   * default. A pending auto-play then starts track 0 if the service is stopped, or paused on
   * another playlist; the request is consumed whenever both service and playlist exist.
   */
  void refreshAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296524));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (autoPlayPending && playlist != null && audioService != null) {
        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !matches) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Reads REPEAT_MODE from the shared mode preferences with OFF as default. Enum valueOf never
   * returns null and throws on an unknown name, so the playlist, service and OFF fallbacks are
   * used only when the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.lantevel.ilir7band.AudioActivity", 0);
    if (sharedPreferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as the stored default and the same fallback
   * order.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.lantevel.ilir7band.AudioActivity", 0);
    if (sharedPreferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Saves in the activity's private preferences the first fully visible row, using 0 when none is
   * and -1 comes back, plus the playback state name and current index when a playlist exists.
   * Nothing is saved before the layout manager exists.
   */
  private void savePreferences() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service exists and its playlist isSamePlaylist as the one shown; control updates
   * check this so playback of some other playlist does not drive this screen.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Settings.System.canWrite exists from API 23; earlier versions treat the permission as granted.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * Stops the blinker and forces the label visible, so it cannot stay hidden if stopped in its off
   * phase.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(0);
    }
  }

  /**
   * 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as having telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Expands the refresh action as a busy indicator when the menu exists; otherwise records the
   * request for onCreateOptionsMenu.
   */
  private void showRefreshIcon() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the indicator if present and cancels any deferred start.
   */
  void hideRefreshIcon() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Looks up the seek bar if needed and rewinds it and the time label to zero.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Re-finds the seek bar on each call and enables it only while the service plays this playlist.
   * With a prepared player it sets the maximum to the duration, fills the title if titleView was
   * dropped, shows position and duration with -1 shown as 0:00, and schedules progressRunnable
   * while playing. It then installs the drag listener and syncs the play and pause buttons.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only on this activity's playlist; setProgress calls from the
        // ticker and broadcasts arrive with fromUser false and change nothing here.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Places the current playlist in the manager's static slot and asks it to write
   * Audio296524_playlist.json; completion comes back as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.lantevel.ilir7band.Audio296524.PlaylistManager.action.SAVE", null, this, Audio296524_PlaylistManager.class);
    intent.putExtra("com.lantevel.ilir7band.PlaylistManager.extra.FILENAME", "Audio296524_playlist.json");
    Audio296524_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Redraws both indicators from the stored preferences rather than from the playlist fields.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public final void onTrackClick(int index) {
    if (index >= 0) {
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu contextMenu, int itemId) {
    if (playlist != null && playlist.isValidIndex(itemId)) {
      AudioItem audioItem = playlist.getItem(itemId);
      if (audioItem != null) {
        contextMenu.setHeaderTitle(audioItem.title);
        contextMenu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        contextMenu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        contextMenu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        contextMenu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        contextMenu.add(4, itemId, 0, R.string.audio_context_menu_share);
      }
      // Remote files can be downloaded into the cache and deleted from it.
      if (audioItem != null && audioItem.isCacheable()) {
        contextMenu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
        contextMenu.add(12, itemId, 0, R.string.audio_context_menu_download);
        contextMenu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
        contextMenu.add(19, itemId, 0, R.string.audio_context_menu_delete_download);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio296524_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Asks the shared checker, passing this activity and the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 returns from the write-settings screen: if writing is now allowed, a stored request
   * continues to the storage permission step, otherwise it is dropped. The base class sees every
   * result as well.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingFlags != -1) {
          startPermissionFlow(pendingType, pendingFlags);
        }
      } else {
        pendingType = -1;
        pendingFlags = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Transport and mode buttons. Play hands the playlist to the service and plays its current
   * index, or 0 without a playlist. Previous and next go to the service only while it plays this
   * playlist; otherwise they move the local cursor and redraw the list. Shuffle toggles between
   * SEQUENTIAL and SHUFFLE and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with
   * a toast.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.skipCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.lantevel.ilir7band.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          // PLAYER_TYPE 0 matches what onStart sends when binding the service.
          intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.movePrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.moveNext(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Decodes context menu picks: the group id selects the action and the item id is the track
   * index, while an item id of -1 goes to the base class. Known groups report handled even when
   * their checks make them do nothing; unknown groups go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    boolean handled;
    if (itemId != -1) {
      switch (menuItem.getGroupId()) {
        case 1:
          // With WRITE_SETTINGS granted the request goes straight to the storage permission step,
          // else that permission is asked for first; groups 2 and 3 do the same for notification
          // and alarm sounds.
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              startPermissionFlow(1, itemId);
              break;
            }
            requestWriteSettingsPermission(1, itemId);
          }
          break;
        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              startPermissionFlow(2, itemId);
              break;
            }
            requestWriteSettingsPermission(2, itemId);
          }
          break;
        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              startPermissionFlow(3, itemId);
              break;
            }
            requestWriteSettingsPermission(3, itemId);
          }
          break;
        case 4:
          if (shareMenuEnabled) {
            Intent intent;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String text = buildNowPlayingText(audioItem);
                // Falls back to the app name when the built share text is empty.
                String shareText = text.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getName(this, artworkStyle)) : text;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                intent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              intent = null;
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioItem.mediaType.isLiveStream();
              // Storing the item before showDialog(3) lets onPrepareDialog start the fetch for it.
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            // Download and play goes through the bound cache service, or through a DOWNLOAD intent
            // carrying AUTOPLAY true while it is not bound; AudioCacheServiceReceiver plays the
            // track when that AUTOPLAY flag comes back with the download or cache hit report.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            // Download only, the same two routes with AUTOPLAY false.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.mediaType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, false);
                break;
              }
              Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
          break;
        case 13:
          // Cancelling works only through a bound cache service.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause and stop apply only when this track is current in the service's playlist.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
            audioService.skipCount = 0;
            audioService.setPreserveState(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17:
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
            audioService.skipCount = 0;
            audioService.setPreserveState(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case 18:
          // Restart from the beginning: for the playing track the service seeks to 0; in either
          // case the cache's stored progress for the uri is reset when the cache is bound, and the
          // list is redrawn if anything changed.
          if (audioService != null && playlist != null) {
            boolean changed;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
              audioService.skipCount = 0;
              audioService.setPreserveState(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getItemUri(itemId), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getItemUri(itemId), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          // Deleting a cached file goes through the bound cache service, or through a DELETE
          // intent while it is not bound.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
                break;
              }
              Intent intent = new Intent("com.lantevel.ilir7band.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
          break;
        default:
          return super.onContextItemSelected(menuItem);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Inflates the controls stub, wires listeners, then restores dialog, title and refresh state
    // from a saved bundle. The playlist arrives one of three ways: while the manager is idle an
    // expandable playlist is requested from file and a fixed one is built from resource arrays at
    // once; while the manager is busy its broadcast will deliver it. Services and receivers are
    // attached later, in onStart.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio296524_activity_title);
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      viewStub.setInflatedId(-1);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(8);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton1 = (ImageButton) findViewById(R.id.prev);
    if (imageButton1 != null) {
      imageButton1.setOnClickListener(this);
    }
    ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
    if (imageButton2 != null) {
      imageButton2.setOnClickListener(this);
    }
    ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton3 != null) {
      imageButton3.setOnClickListener(this);
    }
    ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton4 != null) {
      imageButton4.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (artworkStyle == -1) {
      artworkStyle = AppInfo.getId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending fetch and an open info dialog both count as restoring track info, which sets the
      // load age below to 0.
      restoringTrackInfo = trackInfoItem != null ? true : wasShowing;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    autoPlayPending = false;
    if (!Audio296524_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio296524_track_types, R.array.Audio296524_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // The saved file may be up to 24 hours old on a normal start; 0 is passed while track info
        // is shown or being fetched.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio296524/playlist_778781_674900_296524";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio296524_track_files,
            R.array.Audio296524_track_titles,
            R.array.Audio296524_track_descriptions,
            R.array.Audio296524_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();
        refreshAdapter();
      }
    } else {
      // On a fresh start while the manager is busy, expandability is recomputed; after recreation
      // the saved flags are kept.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio296524_track_types,
            R.array.Audio296524_track_files);
      }
      if (Audio296524_PlaylistManager.isExpanding(this)) {
        showRefreshIcon();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies one.
    applyColorScheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs: the platform creates each id once and calls onPrepareDialog on every show.
    // Id 2 is the info dialog, whose view is kept in trackInfoView; id 3 is an indeterminate
    // progress dialog whose cancel stops the running fetch and removes the dialog so the next
    // request builds a fresh one.
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        // 2 is SHOW_AS_ACTION_ALWAYS.
        menuItem.setShowAsAction(2);
        if (menuItem != null) {
          menuItem.setShowAsAction(2);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefresh is set, and a busy indicator requested before
    // the menu existed starts now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshIcon();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels a running fetch and drops the service reference.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // Menu commands. Share prefers the prepared service's now-playing text, skipping the no_track
    // placeholder and adding the uri for shareable items, then the playlist's current item, then
    // the app name. Refresh saves the list position and re-expands. Repeat entries act only with a
    // playlist. Shuffle entries apply the mode but report unhandled, so the base class sees them
    // too.
    boolean handled;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        savePreferences();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareable()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, AppInfo.getName(this, artworkStyle)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause() {
    // Saves list position and playback state whenever the activity leaves the foreground.
    super.onPause();
    savePreferences();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Fills a dialog each time it is shown. For the info dialog each section of heading, divider
    // and text is shown only when its string is non-empty and set to GONE otherwise, with
    // track_has_no_title for a missing title. For the progress dialog it starts the fetch for
    // trackInfoItem.
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(0);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(0);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(0);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(0);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the saved offset is applied after the description text has been set and
              // laid out.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        // Live streams get Shoutcast metadata over the network unless the uri matches lastBadHtml,
        // in which case empty info is shown without a fetch.
        if (item.mediaType.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            this.trackInfoItem = item;
            MetadataFetchTask.ResolveListener shoutcastListener = new MetadataFetchTask.ResolveListener() {
              @Override
              public void onResolved(TrackInfo2 metadata) {
                showShoutcastInfo(item, metadata);
              }
            };
            MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
          } else {
            showShoutcastInfo(item, TrackInfo2.empty());
          }
        } else {
          this.trackInfoItem = item;
          // Other items have their tags read, assets through a file descriptor and anything else
          // by uri; both tasks report to Audio296524_TrackInfoListener.
          Audio296524_TrackInfoListener tagsListener = new Audio296524_TrackInfoListener(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
            trackInfoTask = assetTask;
            try {
              String url = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // The asset path is the playlist folder joined with the item uri, so folder music
              // and uri a.mp3 give music/a.mp3; an empty or missing folder leaves the uri as it
              // is.
              String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              this.trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                  }
                });
              }
            }
          } else {
            RemoteInfoTask remoteTask = new RemoteInfoTask(tagsListener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] { item.uri });
          }
        }
      } else if (handler != null) {
        // With no item to fetch, the progress dialog is removed the same deferred way.
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the stored shuffle and repeat modes; an unlisted
    // repeat mode checks the off entry.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId;
        switch (repeatMode) {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            itemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes are the pending types 1 to 3; when the first result is granted (0) the stored
    // track index is used with ringtone type 1, 2 or 4. An empty result array, as after an
    // interrupted request, does nothing. The pending pair is cleared after every code.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtoneFromItem(pendingFlags, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtoneFromItem(pendingFlags, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          setRingtoneFromItem(pendingFlags, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingFlags = -1;
  }

  @Override
  protected void onRestart() {
    // For expandable playlists on return from the background, an EXPANDED status starts a new
    // expansion and SAVED a file load with a 24 hour age limit; other statuses do nothing.
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio296524_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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
    // Sets retainingInstance, which onPause clears.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the fetch and dialog model so onCreate can rebuild them. The scroll offset is measured
    // and saved only while the info dialog is open; otherwise onCreate restores 0.
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    // Binds AudioService unless it is bound or a bind is in flight, binds AudioCacheService, and
    // registers each of the four receivers once; onStop undoes all of it. If the service reference
    // is still null here, updateSeekBar leaves the bar disabled until onServiceConnected calls it
    // again.
    super.onStart();
    playbackMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent("com.lantevel.ilir7band.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, 1);
    }
    if (!cacheBound) {
      bindService(new Intent("com.lantevel.ilir7band.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.broadcast.STATE_CHANGED");
      filter.addAction("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lantevel.ilir7band.broadcast.POSITION_CHANGED");
      filter.addAction("com.lantevel.ilir7band.broadcast.TRACK_CHANGED");
      filter.addAction("com.lantevel.ilir7band.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.lantevel.ilir7band.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.lantevel.ilir7band.AudioCache.broadcast.LOADED");
      filter.addCategory("android.intent.category.DEFAULT");
      cacheReceiver = new AudioCacheServiceReceiver();
      registerReceiver(cacheReceiver, filter);
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    // Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    // cache sync, unbinds both services, unregisters and nulls every receiver so onStart registers
    // them again, and drops cached views so they are looked up afresh.
    super.onStop();
    if (playlistExpandable && !Audio296524_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshIcon();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // A -1 background means no swatch color; the foreground goes to applyColorScheme, where -1
    // likewise means use the theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyColorScheme(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; it only tests the action
   * and changes no state.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.lantevel.ilir7band.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.lantevel.ilir7band.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles playlist manager results. For LOADED and EXPANDED, updateService is decided against
   * the previous playlist before it is replaced: it stays true when the service exists and holds
   * either no playlist or the same one. The new playlist takes the modes from preferences, is
   * merged with the service by syncServicePlaylist, shown and, when updateService holds, handed to
   * the service again.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Audio296524_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          // A loaded playlist is written back at once; the expanded branch does not save here,
          // since expandPlaylist asked the manager to save after expanding.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
          }
          updateSeekBar();
          // Resumes the paused-time blinking when the service turns out to be paused on this
          // playlist.
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is rebuilt by expanding the resource lists.
        expandPlaylist();
      } else if ("com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Audio296524_PlaylistManager.getPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
          }
        }
        hideRefreshIcon();
      } else if (!"com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.lantevel.ilir7band.Audio296524.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Status names are parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING hides the busy
        // indicator.
        String status = intent.getStringExtra("com.lantevel.ilir7band.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              hideRefreshIcon();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A track downloaded for playing is played once it is in the cache. Every broadcast
      // redraws the list, which shows each track's cache state.
      String action = intent.getAction();
      // AUTOPLAY marks a download-and-play request, and the track to play is found in the list by
      // its uri.
      if (("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
          && intent.getBooleanExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false) && playlist != null) {
        playTrack(playlist.indexOf(intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI")));
      }
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Service broadcasts are ignored unless the service plays this activity's playlist.
   * STATE_CHANGED updates title, buttons, progress and blinking per state and then redraws the
   * list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
   * shows its message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist()) {
        if ("com.lantevel.ilir7band.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.lantevel.ilir7band.extra.STATE");
          intent.getIntExtra("com.lantevel.ilir7band.extra.PLAYER_TYPE", 0);
          // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
          switch (AudioService.PlaybackState.valueOf(state)) {
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            case Stopped:
              resetProgress();
              updatePlayButtons(false);
              stopBlinking();
              // On stop a real title is blanked, while the no_track placeholder is kept.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayButtons(true);
              stopBlinking();
              break;
            case Paused:
              updatePlayButtons(false);
              startBlinking();
              break;
            default:
              break;
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.lantevel.ilir7band.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.lantevel.ilir7band.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        } else if ("com.lantevel.ilir7band.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.lantevel.ilir7band.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no_track placeholder; non-empty text is blanked while the
          // service is stopped and the title is not the placeholder.
          if (text != null && text.length() != 0) {
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          } else {
            text = getString(R.string.no_track);
          }
          setTrackTitle(text);
        } else if (!"com.lantevel.ilir7band.broadcast.TRACK_CHANGED".equals(action)
            && "com.lantevel.ilir7band.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  // Brings the cache states of the playlist items in line with the player and the files on disk.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; cacheConnection does so right after creating the task.
     */
    Audio296524 activity;

    /**
     * Walks every playlist item, stopping early when cancelled, and returns whether any cache
     * entry changed. A done flag is cleared unless file checking is enabled and the cached file
     * exists, so with checking disabled every done flag is cleared. With a service, queued items
     * are downloaded when queue download is on, stale PLAYING or STREAMING states on other items
     * become STOPPED, and the service's current item gets STREAMING, PLAYING or PAUSED.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean cachingEnabled = CacheSettings.isFileCheckEnabled();
        boolean autoDownload = CacheSettings.isQueueDownloadEnabled();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // Outside the service's playlist the empty item is compared instead, and isCurrentItem
          // only counts together with isCurrentPlaylist.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.getCount();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.done && !(cachingEnabled && activity.isCachedFileAvailable(url))) {
                  activity.cacheService.setDone(url, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.mediaType.isLiveStream()) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (isCurrentPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the done flags are brought in line with the files on disk.
          int size = activity.playlist.getCount();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).done
                  && !(cachingEnabled && activity.isCachedFileAvailable(url))) {
                activity.cacheService.setDone(url, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Redraws the list only for a pass that was not cancelled and changed something.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
