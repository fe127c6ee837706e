/*
 * Runs a background Android service that holds the audio cache map and keeps it in step with three
 * helper services: one downloads files, one loads a map from a file and one saves it. Commands
 * arrive as start intents or as direct calls through the binder. Each command hands its work to a
 * helper by startService and returns. The helper's outcome comes back as a broadcast to one of
 * three inner receivers, which update the entries and re-send the result under the cache's own
 * broadcast actions. The loaded, pending and queued file names are the shared state that makes a
 * file switch save the old map before loading the new one.
 */
package com.lantevel.ilir7band;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the cache itself by passing each CacheTask call on to the current map, so bound clients
 * can query and update entries through the service.
 */
public class AudioCacheService extends Service implements CacheTask
{
	/**
	 * The map every delegating call uses. It is replaced whole when a load finishes and set to
	 * null by onDestroy.
	 */
	private CacheTask cache;
	/**
	 * The one external listener. The map's own listener is a wrapper that reads this field on
	 * every change, so setting it needs no re-registration.
	 */
	private CacheTask.StatusListener listener;
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	/**
	 * Name of the file the loader was last started for, or empty. Loader broadcasts for any other
	 * name are ignored, and a repeat request for this name is dropped.
	 */
	private String pendingLoadFile;
	/**
	 * File the current map came from. It stays empty until a load succeeds, and while it is empty
	 * switchCacheFile loads directly. onDestroy saves to this name.
	 */
	private String loadedFile = "";
	/**
	 * File to load once the running save ends, whether that save succeeds, is cancelled or fails.
	 * Empty when nothing is waiting.
	 */
	private String queuedFile = "";
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	/**
	 * Counterpart of pendingLoadFile for the saver: it filters saver broadcasts and blocks a
	 * second save to the same name.
	 */
	private String pendingSaveFile;
	private final Handler handler = new Handler();

	/**
	 * The running service, for the player and the track lists; null while it is not running.
	 */
	static AudioCacheService running;

	/**
	 * Gives a new instance a map before onCreate runs, so the delegating methods have something to
	 * act on from the start.
	 */
	public AudioCacheService()
	{
		cache = new AudioCacheMap();
	}

	/**
	 * Each delegating method returns a neutral value (false, NONE, an empty string or an empty
	 * item) or does nothing when cache is null, which is its state after onDestroy.
	 */
	@Override
	public final boolean hasItem(String uri)
	{
		boolean result = false;
		if (cache != null) result = cache.hasItem(uri);
		return result;
	}

	@Override
	public final boolean isCached(String uri)
	{
		boolean result = false;
		if (cache != null) result = cache.isCached(uri);
		return result;
	}

	@Override
	public final CacheItem.CacheState getStatus(String uri)
	{
		CacheItem.CacheState result = CacheItem.CacheState.NONE;
		if (cache != null) result = cache.getStatus(uri);
		return result;
	}

	@Override
	public final String getFilePath(String url)
	{
		String result = "";
		if (cache != null) result = cache.getFilePath(url);
		return result;
	}

	@Override
	public final String getFileName(String url)
	{
		String result = "";
		if (cache != null) result = cache.getFileName(url);
		return result;
	}

	@Override
	public final CacheItem getItem(String uri)
	{
		CacheItem result;
		if (cache != null) result = cache.getItem(uri);
		else result = CacheItem.empty();
		return result;
	}

	@Override
	public final String getCacheDirPath()
	{
		String result = "";
		if (cache != null) result = cache.getCacheDirPath();
		return result;
	}

	@Override
	public final String createTempPath(String url)
	{
		String result = "";
		if (cache != null) result = cache.createTempPath(url);
		return result;
	}

	@Override
	public final void setStatus(String uri, CacheItem.CacheState status)
	{
		if (cache != null) cache.setStatus(uri, status);
	}

	@Override
	public final void setPath(String uri, String path)
	{
		if (cache != null) cache.setPath(uri, path);
	}

	@Override
	public final void setDone(String uri, boolean done)
	{
		if (cache != null) cache.setDone(uri, done);
	}

	@Override
	public final void setProgress(String uri, int progress)
	{
		if (cache != null) cache.setProgress(uri, progress);
	}

	@Override
	public final void updateItem(String uri, int progress, CacheItem.CacheState status)
	{
		if (cache != null) cache.updateItem(uri, progress, status);
	}

	/**
	 * Stores the listener on the service rather than the map, because the map's listener slot
	 * holds the forwarding wrapper.
	 */
	@Override
	public final void setListener(CacheTask.StatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder built around this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		// Published first, so the player and track lists can reach the service while the rest of
		// setup runs.
		running = this;
		// A fresh map replaces a null field or the shared EMPTY instance, so the wrapper below is
		// never attached to that shared object.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) cache = new AudioCacheMap();
		// Each status change is broadcast first and then passed to the external listener if one is
		// set. The loader receiver installs the same wrapper on every map it puts in place.
		cache.setListener(new StatusListener()
		{
			@Override
			public void onStatusChanged(String uri, CacheItem.CacheState status)
			{
				AudioCacheService.this.broadcastStatus(uri, status);
				if (listener != null) listener.onStatusChanged(uri, status);
			}
		});
		// Each receiver is created and registered only while its field is null, so a second
		// onCreate does not register it again. onDestroy unregisters each one and clears its
		// field.
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.lantevel.ilir7band.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.lantevel.ilir7band.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.lantevel.ilir7band.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.lantevel.ilir7band.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.lantevel.ilir7band.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.lantevel.ilir7band.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.lantevel.ilir7band.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerReceiver(saverReceiver, saverFilter);
				// Clearing the flag and pending name means no stale request can block the first
				// save.
				saving = false;
				pendingSaveFile = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.lantevel.ilir7band.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.lantevel.ilir7band.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.lantevel.ilir7band.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerReceiver(loaderReceiver, loaderFilter);
				loading = false;
				pendingLoadFile = "";
			}
		}
	}

	@Override
	public void onDestroy()
	{
		running = null;
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			pendingLoadFile = "";
		}
		// Writes the map back to the file it came from; with loadedFile still empty, saveCache
		// starts nothing. It must come before cache is cleared, since saveCache does nothing on a
		// null map.
		saveCache(loadedFile);
		if (cache!= null) cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		// START needs nothing beyond onCreate having run. Other actions are matched by name, and
		// an unrecognised action is ignored.
		if (action.equals("com.lantevel.ilir7band.AudioCache.action.START") == false)
		{
			if (action.equals("com.lantevel.ilir7band.AudioCache.action.SAVE_CACHE") == true)
			{
				String fileName = intent.getStringExtra("com.lantevel.ilir7band.extra.FILENAME");
				// A missing or empty file name falls back to a fixed default name. The load branch
				// below does the same.
				if ((fileName == null) || (fileName.length() == 0))
				{
					fileName = "com.lantevel.ilir7band_cache.dat";
				}
				saveCache(fileName);
			}
			else if (action.equals("com.lantevel.ilir7band.AudioCache.action.LOAD_CACHE") == true)
			{
				String fileName = intent.getStringExtra("com.lantevel.ilir7band.extra.FILENAME");
				if ((fileName == null) || (fileName.length() == 0))
				{
					fileName = "com.lantevel.ilir7band_cache.dat";
				}
				loadCache(fileName);
			}
			else if (action.equals("com.lantevel.ilir7band.AudioCache.action.DOWNLOAD"))
			{
				// The overwrite and autoplay extras default to false when absent.
				download(intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI"), intent.getBooleanExtra("com.lantevel.ilir7band.extra.OVERWRITE", false), intent.getBooleanExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false));
			}
			else if (action.equals("com.lantevel.ilir7band.AudioCache.action.SET_ITEM") == true)
			{
			}
			else if (action.equals("com.lantevel.ilir7band.AudioCache.action.DELETE"))
			{
				deleteCachedFile(intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI"));
			}
		}
		// The system will not recreate the service after killing it just to redeliver a start
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind when clients bind again later.
		return true;
	}

	/**
	 * Starts the loader unless the same file is already pending. A different name overwrites
	 * pendingLoadFile, so the earlier request's result will be ignored. The map itself is replaced
	 * only when the LOADED broadcast arrives.
	 */
	final void loadCache(String fileName)
	{
		if ((fileName != null) && (fileName.length() > 0) && (cache != null))
		{
			if (fileName.equals(pendingLoadFile) == false)
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.lantevel.ilir7band.extra.FILENAME", fileName);
				loading = true;
				pendingLoadFile = fileName;
				startService(intent);
				// A load started for the queued file leaves nothing queued.
				if (fileName.equals(queuedFile) == true) queuedFile = "";
			}
		}
	}

	/**
	 * Sends the whole map to the saver as a parcelable extra. Unless the same name is already
	 * pending, a new save is started and takes over pendingSaveFile.
	 */
	private void saveCache(String fileName)
	{
		if ((fileName != null) && (fileName.length() > 0) && (cache != null))
		{
			if (fileName.equals(pendingSaveFile) == false)
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The cast requires cache to be an AudioCacheMap; any other CacheTask here would
				// throw ClassCastException.
				intent.putExtra("com.lantevel.ilir7band.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				intent.putExtra("com.lantevel.ilir7band.extra.FILENAME", fileName);
				saving = true;
				pendingSaveFile = fileName;
				startService(intent);
			}
		}
	}

	/**
	 * Example: with a.dat loaded, switching to b.dat queues b.dat and saves a.dat. When the saver
	 * reports a.dat saved, cancelled or failed, the saver receiver loads b.dat. Switching to the
	 * loaded file only clears any queued switch. fileName must not be null.
	 */
	public final void switchCacheFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if ((loadedFile == null) || (loadedFile.length() == 0))
			{
				loadCache(fileName);
			}
			else if (fileName.equals(loadedFile) == false)
			{
				// save the current cache first; the queued file is loaded once saving has finished
				queuedFile = fileName;
				saveCache(loadedFile);
			}
			else
			{
				queuedFile = "";
			}
		}
	}

	/**
	 * Returns true if the file is already present (after an ALREADY_IN_CACHE broadcast) or a
	 * download was started. Returns false for a null map, an empty url or unavailable storage.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay)
	{
		boolean result = false;
		if (cache != null)
		{
			if ((url != null) && (url.length() > 0))
			{
				if ((overwrite == false) && (cache.isCached(url) == true))
				{
					String filePath = cache.getFilePath(url);
					// A cached entry whose file no longer exists is not treated as a hit and goes
					// on to a fresh download.
					if (new File(filePath).exists() == true)
					{
						cache.setStatus(url, CacheItem.CacheState.READY);
						Intent alreadyInCacheIntent = new Intent();
						alreadyInCacheIntent.setAction("com.lantevel.ilir7band.AudioCache.broadcast.ALREADY_IN_CACHE");
						alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
						alreadyInCacheIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", url);
						alreadyInCacheIntent.putExtra("com.lantevel.ilir7band.extra.TO_PATH", filePath);
						alreadyInCacheIntent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", autoplay);
						sendBroadcast(alreadyInCacheIntent);
						return true;
					}
				}
				if (CacheSettings.isStorageAvailable() == true)
				{
					cache.setStatus(url, CacheItem.CacheState.QUEUED);
					// mkdirs makes any missing cache directories. Its result is not checked, so an
					// existing directory is fine.
					new File(cache.getCacheDirPath()).mkdirs();
					// The entry's path is set to a temporary path first, and the downloader is
					// told to write to the path read back from the map.
					String filePath = cache.createTempPath(url);
					cache.setPath(url, filePath);
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", url);
					downloadIntent.putExtra("com.lantevel.ilir7band.extra.TO_PATH", cache.getFilePath(url));
					downloadIntent.putExtra("com.lantevel.ilir7band.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", autoplay);
					// The downloader always gets false here. The caller's overwrite flag only
					// decides whether the cache-hit check above is skipped.
					downloadIntent.putExtra("com.lantevel.ilir7band.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					downloadIntent.putStringArrayListExtra("com.lantevel.ilir7band.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(downloadIntent);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Only an entry in DOWNLOADING state sends a CANCEL command to the downloader; every other
	 * state, QUEUED included, sends nothing.
	 */
	public final void cancelDownload(String url)
	{
		if (cache != null)
		{
			if ((url != null) && (url.length() > 0))
			{
				CacheItem.CacheState status = cache.getStatus(url);
				if (status == CacheItem.CacheState.QUEUED)
				{
				}
				else if (status == CacheItem.CacheState.DOWNLOADING)
				{
					Intent cancelIntent = new Intent("com.lantevel.ilir7band.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", url);
					startService(cancelIntent);
				}
			}
		}
	}

	/**
	 * Returns true once the entry counts as cached and storage is available, before the delete has
	 * run. The outcome arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String url)
	{
		boolean result = false;
		if ((cache != null) && (url != null) && (url.length() > 0) && (CacheSettings.isStorageAvailable() == true) && (cache.isCached(url) == true))
		{
			result = true;
			final String path = cache.getFilePath(url);
			if ((path != null) && (path.length() > 0))
			{
				if (new File(path).exists() == true)
				{
					// The file is deleted off the calling thread. On success the entry is marked
					// not done and READY, and DELETED is broadcast; on failure an ERROR carrying
					// the path is broadcast.
					DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback()
					{
						@Override
						public void onResult(boolean deleted)
						{
							if (deleted == true)
							{
								cache.setDone(url, false);
								cache.setStatus(url, CacheItem.CacheState.READY);
								AudioCacheService.this.broadcastDeleted(url, path);
							}
							else
							{
								AudioCacheService.this.broadcastDeleteError(url, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleteTask.execute(path);
				}
				else
				{
					// If the file is already gone, the entry is reset at once and nothing is
					// broadcast.
					cache.setDone(url, false);
					cache.setStatus(url, CacheItem.CacheState.READY);
				}
			}
		}
		return result;
	}

	/**
	 * The status travels as its enum constant's name, not as an ordinal.
	 */
	final void broadcastStatus(String url, CacheItem.CacheState status)
	{
		Intent statusChangeIntent = new Intent();
		statusChangeIntent.setAction("com.lantevel.ilir7band.AudioCache.broadcast.STATUS_CHANGE");
		statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusChangeIntent.putExtra("com.lantevel.ilir7band.extra.STATUS", status.name());
		statusChangeIntent.putExtra("com.lantevel.ilir7band.extra.FILE", url);
		sendBroadcast(statusChangeIntent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.lantevel.ilir7band.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.lantevel.ilir7band.extra.FILENAME", fileName);
		sendBroadcast(cancelledIntent);
	}

	/**
	 * Same ERROR action as the other two error broadcasts, but with an empty FILE extra and no
	 * message.
	 */
	final void broadcastError()
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.lantevel.ilir7band.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.lantevel.ilir7band.extra.FILE", "");
		sendBroadcast(errorIntent);
	}
	
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Turns the downloader's broadcasts into entry state changes and re-sends downloading and
	 * downloaded events under the cache's own actions.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lantevel.ilir7band.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI");
				// URLs that have no entry in the current map are ignored, for example after a load
				// replaced the map during a download.
				if ((url != null) && (url.length() > 0) && (cache.hasItem(url) == true))
				{
					String path = intent.getStringExtra("com.lantevel.ilir7band.extra.TO_PATH");
					cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", url);
					downloadingIntent.putExtra("com.lantevel.ilir7band.extra.TO_PATH", path);
					sendBroadcast(downloadingIntent);
				}
			}
			// Done and DOWNLOADED are both stored before the DOWNLOADED broadcast goes out, so a
			// receiver that reads the map then sees the finished entry.
			if ("com.lantevel.ilir7band.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String url = intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (cache.hasItem(url) == true))
				{
					String path = intent.getStringExtra("com.lantevel.ilir7band.extra.TO_PATH");
					cache.setDone(url, true);
					cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.lantevel.ilir7band.extra.AUTOPLAY", false);
					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.lantevel.ilir7band.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", url);
					downloadedIntent.putExtra("com.lantevel.ilir7band.extra.TO_PATH", path);
					downloadedIntent.putExtra("com.lantevel.ilir7band.extra.AUTOPLAY", autoplay);
					sendBroadcast(downloadedIntent);
				}
			}
			else if ("com.lantevel.ilir7band.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (cache.hasItem(url) == true))
				{
					cache.setStatus(url, CacheItem.CacheState.CANCELLED);
				}
			}
			else if ("com.lantevel.ilir7band.FileDownloader.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.lantevel.ilir7band.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && (cache.hasItem(url) == true))
				{
					cache.setStatus(url, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is passed on; otherwise the plain
					// error without a message is sent.
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						AudioCacheService.this.broadcastError(errorMessage);
					}
					else
					{
						AudioCacheService.this.broadcastError();
					}
				}
			}
		}
	}

	void broadcastDeleted(String from, String to)
	{
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.lantevel.ilir7band.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.lantevel.ilir7band.extra.FROM_URI", from);
		deletedIntent.putExtra("com.lantevel.ilir7band.extra.TO_PATH", to);
		sendBroadcast(deletedIntent);
	}

	void broadcastDeleteError(String from, String errorMessage)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.lantevel.ilir7band.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.lantevel.ilir7band.extra.FILE", from);
		sendBroadcast(errorIntent);
	}

	void broadcastError(String errorMessage)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.lantevel.ilir7band.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.lantevel.ilir7band.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(errorIntent);
	}

	/**
	 * Completes loads started by loadCache. A result counts only if its file name equals
	 * pendingLoadFile, and each outcome clears the pending state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lantevel.ilir7band.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.lantevel.ilir7band.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(pendingLoadFile) == true))
				{
					loadedFile = fileName;
					// The loaded map replaces the old one whole, which is why the forwarding
					// wrapper has to be attached to it again just below.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.lantevel.ilir7band.extra.AUDIO_CACHE");
					if (fileName.equals(queuedFile) == true) queuedFile = "";
					cache.setListener(new StatusListener()
					{
						@Override
						public void onStatusChanged(String uri, CacheItem.CacheState status)
						{
							AudioCacheService.this.broadcastStatus(uri, status);
							if (listener != null) listener.onStatusChanged(uri, status);
						}
					});
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.lantevel.ilir7band.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.lantevel.ilir7band.extra.FILENAME", fileName);
					sendBroadcast(loadedIntent);
					loading = false;
					pendingLoadFile = "";
				}
			}
			else if ("com.lantevel.ilir7band.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.lantevel.ilir7band.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(pendingLoadFile) == true))
				{
					AudioCacheService.this.broadcastCancelled(fileName);
					loading = false;
					pendingLoadFile = "";
				}
			}
			else if ("com.lantevel.ilir7band.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.lantevel.ilir7band.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(pendingLoadFile) == true))
				{
					AudioCacheService.this.broadcastError();
					loading = false;
					pendingLoadFile = "";
				}
			}
		}
	}

	/**
	 * Completes saves started by saveCache. After a save succeeds, is cancelled or fails, any
	 * queued file is loaded, so a file switch still goes ahead when saving the old file does not
	 * work.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lantevel.ilir7band.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.lantevel.ilir7band.extra.FILENAME");
				// A result for a name other than the pending save is ignored and does not trigger
				// the queued load.
				if ((fileName != null) && (fileName.equals(pendingSaveFile) == true))
				{
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.lantevel.ilir7band.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.lantevel.ilir7band.extra.FILENAME", fileName);
					sendBroadcast(savedIntent);
					saving = false;
					pendingSaveFile = "";
					if ((queuedFile != null) && (queuedFile.length() > 0))
					{
						AudioCacheService.this.loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.lantevel.ilir7band.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.lantevel.ilir7band.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(pendingSaveFile) == true))
				{
					AudioCacheService.this.broadcastCancelled(fileName);
					saving = false;
					pendingSaveFile = "";
					if ((queuedFile != null) && (queuedFile.length() > 0))
					{
						AudioCacheService.this.loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.lantevel.ilir7band.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.lantevel.ilir7band.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(pendingSaveFile) == true))
				{
					AudioCacheService.this.broadcastError();
					saving = false;
					pendingSaveFile = "";
					if ((queuedFile != null) && (queuedFile.length() > 0))
					{
						AudioCacheService.this.loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
}
