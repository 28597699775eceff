/*
 * Keeps an in-memory map of audio items (AudioCacheMap) for one named cache file and runs
 * background services to download, load, save and update entries. It turns their local broadcasts
 * back into its own AudioCache broadcasts. Callers reach it through the binder or by start intents
 * whose actions onStartCommand dispatches. Downloads run with the service in the foreground,
 * counted by activeDownloads and tracked in pendingDownloads; when the count drops to zero the
 * cache is saved if changed and the foreground notification is removed. loadingFile and savingFile
 * stop the same load or save from being started twice. Changes are detected by comparing
 * lastChangeTime with lastSaveTime.
 */
package com.mivorio.dev710560.app838249;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Maps a cache file name to its AudioCacheMap and is shared by every instance of the service;
	 * it is created lazily by putCacheMap, and until then getCacheMap returns null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the cache file the active cache belongs to; empty until switchCache sets it. It is
	 * the default for SAVE_CACHE and LOAD_CACHE and is attached to each download so results can be
	 * matched back.
	 */
	private String currentFile = "";
	/**
	 * File whose save is in progress; startSaver refuses a second save of the same name until a
	 * saver result clears it to empty.
	 */
	private String savingFile;
	/**
	 * Stamped by cacheListener and by loader merges; compared with lastSaveTime to decide whether
	 * a save is needed.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver reports SAVED for savingFile, so cancelled or failed saves leave
	 * the cache flagged as changed.
	 */
	private long lastSaveTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads started by startDownload that have not yet reported a result; each
	 * finishing path decrements it and clamps it at zero, and reaching zero saves and leaves the
	 * foreground.
	 */
	private int activeDownloads;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * File whose load is in progress; startLoader skips a repeat request for it, and loader
	 * results are only acted on when they name it.
	 */
	private String loadingFile;
	/**
	 * When non-empty, each saver result starts a load for it and then clears it.
	 */
	private String pendingFile = "";

	private StatusListener statusListener;
	/**
	 * URIs with a download started here or reported as downloading; set back to null whenever it
	 * empties, so a null set means nothing is pending.
	 */
	private Set<String> pendingDownloads;

	/**
	 * A null map removes the entry. Null or empty names are ignored, so ConcurrentHashMap never
	 * sees a null key or value.
	 */
	public static void putCacheMap(String file, AudioCacheMap map)
	{
		if (file != null && file.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (map != null)
					cacheMaps.put(file, map);
				else
					cacheMaps.remove(file);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map was stored, or when nothing is stored
	 * under that name.
	 */
	public static AudioCacheMap getCacheMap(String file)
	{
		return file != null && file.length() > 0 && cacheMaps != null ? cacheMaps.get(file) : null;
	}

	/**
	 * Receives the outcome of file deletions done by a map and turns it into a DELETED broadcast,
	 * or an ERROR broadcast whose message includes the path.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
	{
		@Override
		public final void onFileDeleted(String from, String path, boolean deleted)
		{
			if (deleted)
				AudioCacheService.this.broadcastDeleted(from, path);
			else
				AudioCacheService.this.broadcastError(from, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * The active map. switchCache and loader merges replace it, and onDestroy sets it to null,
	 * which is why the public accessors check for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);

	/**
	 * Every status change stamps lastChangeTime, so hasChangedSinceSave becomes true. It then
	 * broadcasts STATUS_CHANGE with the state's enum name and forwards the change to
	 * statusListener when one is set.
	 */
	private StatusListener cacheListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String file, CacheItem.CacheState state)
		{
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev710560.app838249.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev710560.app838249.extra.STATUS", state.name());
			intent.putExtra("com.mivorio.dev710560.app838249.extra.FILE", file);
			AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
			if (AudioCacheService.this.statusListener != null)
				AudioCacheService.this.statusListener.onStatusChanged(file, state);
		}
	};

	/**
	 * Assigned in onCreate; every broadcast this service sends or receives goes through it, so
	 * these messages stay inside the app process.
	 */
	LocalBroadcastManager localBroadcastManager;

	@Override
	public IBinder onBind(Intent i)
	{
		// Each bind gets a fresh ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later, notifications need a channel; its id matches the one given to
		// the builder in getNotificationBuilder. It uses low importance with no lights, vibration
		// or badge, and stays hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a missing map or the shared EMPTY map, then attaches cacheListener so status
		// changes from the map are broadcast.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(mapListener);
		cache.statusListener = cacheListener;
		// Each of the four receivers is registered at most once per instance. savingFile and
		// loadingFile are reset at registration so no save or load is seen as running.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app838249.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev710560.app838249.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev710560.app838249.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev710560.app838249.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev710560.app838249.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app838249.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev710560.app838249.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev710560.app838249.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app838249.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev710560.app838249.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev710560.app838249.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev710560.app838249.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app838249.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev710560.app838249.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev710560.app838249.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so no result arrives after cache is cleared below.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run while cache is still set, because startSaver does nothing for a null map.
		saveIfChanged();
		if (cache != null)
		{
			// The map may still be held in cacheMaps, so its listeners are detached to stop it
			// calling back into this destroyed instance.
			cache.statusListener = null;
			cache.mapListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent i)
	{
		// Returning true makes Android call onRebind instead of onBind when clients bind again
		// after all have unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{
		// START and SET_ITEM do nothing beyond getting the service started. START_NOT_STICKY means
		// Android does not recreate the service after killing it unless new intents are pending.
		String action = i.getAction();
		if (action.equals("com.mivorio.dev710560.app838249.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.mivorio.dev710560.app838249.AudioCache.action.SAVE_CACHE"))
		{
			String file = i.getStringExtra("com.mivorio.dev710560.app838249.extra.FILENAME");
			// With no FILENAME extra the current file is used. If both are empty, saveCache drops
			// the request because startSaver ignores empty names.
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
				file = currentFile;
			boolean onlyIfChanged = i.getBooleanExtra("com.mivorio.dev710560.app838249.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save happens only if a change was stamped after the
			// last confirmed save.
			if (!onlyIfChanged || hasChangedSinceSave())
				saveCache(file);
		}
		else if (action.equals("com.mivorio.dev710560.app838249.AudioCache.action.LOAD_CACHE"))
		{
			String file = i.getStringExtra("com.mivorio.dev710560.app838249.extra.FILENAME");
			if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
				file = currentFile;
			startLoader(file);
		}
		else if (action.equals("com.mivorio.dev710560.app838249.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.mivorio.dev710560.app838249.AudioCache.action.DOWNLOAD"))
		{
			// Passes the source URI, the overwrite and autoplay flags, and an optional
			// PendingIntent fired once the download completes.
			startDownload(i.getStringExtra("com.mivorio.dev710560.app838249.extra.FROM_URI"), i.getBooleanExtra("com.mivorio.dev710560.app838249.extra.OVERWRITE", false), i.getBooleanExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", false), i.getParcelableExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.mivorio.dev710560.app838249.AudioCache.action.DELETE"))
			deleteCache(i.getStringExtra("com.mivorio.dev710560.app838249.extra.FROM_URI"));
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent i)
	{
		super.onTaskRemoved(i);
	}

	public final boolean download(String uri)
	{
		// Download without overwrite or autoplay. The result is true if the download was already
		// pending, already cached, or started.
		return startDownload(uri, false, false, null);
	}

	public final boolean isAvailable(String key)
	{
		// The read accessors fall back to false, an empty CacheItem or an empty path when no map
		// is active, for example after onDestroy.
		return cache != null ? cache.hasItem(key) : false;
	}

	public final boolean isInCache(String key)
	{
		return cache != null ? cache.isCached(key) : false;
	}

	public final CacheItem getCacheItem(String key)
	{
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	/**
	 * An empty name is ignored, and the same name returns at once. If a previous file was set, its
	 * map is registered and saved, and the new file's map is then loaded or created without
	 * merging. If no file was set yet, entries gathered so far are merged into the new file's map.
	 * For example, with currentFile "" and "a" already registered, the items go into "a"'s map.
	 */
	public final void setCurrentFile(String file)
	{
		if (file.length() > 0)
		{
			if (cache != null)
			{
				if (file.equals(currentFile))
					return;
				if (currentFile != null && currentFile.length() > 0)
				{
					putCacheMap(currentFile, cache);
					saveCache(currentFile);
				}
				else
				{
					switchCache(file, true);
					return;
				}
			}
			switchCache(file, false);
		}
	}

	public final String getCachePath(String key)
	{
		return cache != null ? cache.getPath(key) : "";
	}

	public final void preloadCache(String file)
	{
		// Files earlier marked as not found are skipped, as is the current file. The loader runs
		// with MERGE_AND_DELETE, so AudioCacheLoaderReceiver merges the result into the active
		// cache and removes the stored file. It bypasses startLoader, so loadingFile is left
		// unchanged.
		if (file.length() > 0)
		{
			boolean notFound = false;
			if (file.length() > 0)
			{
				SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (pref != null)
					notFound = pref.getBoolean("notfound_" + file, false);
			}
			if (!notFound)
				if (!file.equals(currentFile))
				{
					Intent i = new Intent(this, AudioCacheLoader.class);
					i.putExtra("com.mivorio.dev710560.app838249.extra.FILENAME", file);
					i.putExtra("com.mivorio.dev710560.app838249.extra.MERGE_AND_DELETE", true);
					startService(i);
				}
		}
	}

	public final void setPlaybackPosition(String key, int progress)
	{
		// The mutators below delegate to the active map and do nothing while no map is set.
		if (cache != null)
			cache.setProgress(key, progress);
	}

	public final void setStatus(String key, CacheItem.CacheState state)
	{
		if (cache != null)
			cache.setStatus(key, state);
	}

	public final void setCached(String key, boolean cached)
	{
		if (cache != null)
			cache.setCached(key, cached);
	}

	public final void cancelDownload(String key)
	{
		// Only QUEUED or DOWNLOADING items are cancelled. The state change and pending cleanup
		// wait for the downloader's CANCELLED broadcast, which FileDownloaderReceiver handles.
		if (cache != null && key != null && key.length() > 0)
		{
			CacheItem.CacheState state = cache.getStatus(key);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent i = new Intent("com.mivorio.dev710560.app838249.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				i.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", key);
				i.putExtra("com.mivorio.dev710560.app838249.extra.TIMESTAMP", System.currentTimeMillis());
				i.putExtra("com.mivorio.dev710560.app838249.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(i);
			}
		}
	}

	/**
	 * Returns true for any cached key once downloads are allowed, even when its path is empty or
	 * the file is already gone. The actual deletion runs asynchronously, and the item is only
	 * marked uncached and READY after FileDeleter reports success.
	 */
	public final boolean deleteCache(String key)
	{
		if (cache != null && key != null && key.length() > 0 && DeviceState.isDownloadAllowed())
			if (cache.isCached(key))
			{
				String path = cache.getPath(key);
				if (path != null && path.length() > 0)
				{
					File file = new File(path);
					if (file.exists())
					{
						FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
						{
							@Override
							public final void onResult(boolean deleted)
							{
								if (deleted)
								{
									AudioCacheService.this.cache.setCached(key, false);
									AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.READY);
									AudioCacheService.this.broadcastDeleted(key, path);
								}
								else
									AudioCacheService.this.broadcastError(key, getString(R.string.unable_to_delete_file, path));
							}
						});
						deleter.execute(path);
						return true;
					}
					else
					{
						// The file is already missing, so the item is reset at once without a
						// DELETED broadcast.
						cache.setCached(key, false);
						cache.setStatus(key, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		return false;
	}

	/**
	 * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when there is no message
	 * to pass on.
	 */
	final void sendError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app838249.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app838249.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so progress updates change only the content text and progress bar
		// of the same ongoing, alert-once notification.
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return notificationBuilder;
	}

	final void broadcastDownloaded(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app838249.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev710560.app838249.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app838249.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev710560.app838249.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * With no map registered for the file, a fresh empty map is registered and a loader is started
	 * to fill it; the old cache's entries are not carried over. With an existing map, listeners
	 * are attached and, if asked, the current entries are merged into it. currentFile is updated
	 * in both cases.
	 */
	private void switchCache(String file, boolean mergeCurrent)
	{
		AudioCacheMap newCache = getCacheMap(file);
		if (newCache == null)
		{
			cache = new AudioCacheMap(mapListener);
			cache.statusListener = cacheListener;
			putCacheMap(file, cache);
			startLoader(file);
		}
		else
		{
			newCache.mapListener = mapListener;
			newCache.statusListener = cacheListener;
			if (mergeCurrent && cache != null && newCache != cache)
				newCache.merge(cache);
			cache = newCache;
		}
		currentFile = file;
	}

	private void saveCache(String file)
	{
		startSaver(file, cache);
	}

	private void saveIfChanged()
	{
		// Saves under currentFile only if something changed since the last confirmed save.
		if (hasChangedSinceSave())
		{
			System.currentTimeMillis();
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Example: a status change at 1000 ms and a confirmed save at 1200 ms give false; a further
	 * change at 1300 ms makes it true again.
	 */
	private boolean hasChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	final boolean isPending(String uri)
	{
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * Announces that a cache file was loaded or merged into the active cache.
	 */
	final void broadcastLoaded(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app838249.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app838249.extra.FILENAME", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError(String uri, String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app838249.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app838249.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev710560.app838249.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app838249.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app838249.extra.FILENAME", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A request for the file already loading is ignored. loadingFile is set before the service
	 * starts, and the file is cleared from pendingFile when it matches.
	 */
	final void startLoader(String file)
	{
		if (file != null && file.length() > 0)
			if (!file.equals(loadingFile))
			{
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra("com.mivorio.dev710560.app838249.extra.FILENAME", file);
				loadingFile = file;
				startService(i);
				if (file.equals(pendingFile))
					pendingFile = "";
			}
	}

	/**
	 * The map is registered under the file name before the saver starts, so getCacheMap can find
	 * it. The saver starts as a foreground service through ContextCompat, and a second save of a
	 * name already being saved is skipped.
	 */
	private void startSaver(String file, AudioCacheMap cache)
	{
		if (file != null && file.length() > 0)
			if (cache != null)
				if (!file.equals(savingFile))
				{
					Intent i = new Intent(this, AudioCacheSaver.class);
					putCacheMap(file, cache);
					i.putExtra("com.mivorio.dev710560.app838249.extra.FILENAME", file);
					savingFile = file;
					ContextCompat.startForegroundService(this, i);
				}
	}

	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// An already pending URI counts as success, so repeated calls start no duplicate download.
		if (isPending(uri))
			return true;

		if (cache != null)
		{
			if (uri != null && uri.length() > 0)
			{
				// An item that is cached but whose file is missing falls through and is downloaded
				// again.
				if (!overwrite && cache.isCached(uri))
				{
					String path = cache.getPath(uri);
					if (new File(path).exists())
					{
						cache.setStatus(uri, CacheItem.CacheState.READY);
						Intent intent = new Intent();
						intent.setAction("com.mivorio.dev710560.app838249.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", uri);
						intent.putExtra("com.mivorio.dev710560.app838249.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(intent);
						return true;
					}
				}
				// Returns false when no map is active, the URI is empty, or DeviceState disallows
				// downloads.
				if (DeviceState.isDownloadAllowed())
				{
					Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
					// The count goes up before startForeground, and every downloader or updater
					// result for a pending URI lowers it again.
					activeDownloads++;
					startForeground(R.id.audio_download_notification, notification);
					cache.setStatus(uri, CacheItem.CacheState.QUEUED);
					// The folder is created so the downloader can write to the path that makePath
					// derives and setPath records for the item.
					File folder = new File(cache.getFolder());
					folder.mkdirs();
					String path = cache.makePath(uri);
					cache.setPath(uri, path);
					Intent i = new Intent(this, FileDownloader.class);
					i.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", uri);
					i.putExtra("com.mivorio.dev710560.app838249.extra.TO_PATH", cache.getPath(uri));
					i.putExtra("com.mivorio.dev710560.app838249.extra.ACCEPT_HEADER", "audio/*");
					i.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", autoplay);
					i.putExtra("com.mivorio.dev710560.app838249.extra.AUDIO_CACHE_FILENAME", currentFile);
					i.putExtra("com.mivorio.dev710560.app838249.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						i.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY_INTENT", autoplayIntent);
					i.putExtra("com.mivorio.dev710560.app838249.extra.OVERWRITE", false);
					// Responses of type text/html are listed as unacceptable for an audio
					// download.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					i.putStringArrayListExtra("com.mivorio.dev710560.app838249.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					startService(i);
					// Recorded after the service starts, so isPending makes later calls for this
					// URI return early.
					addPending(uri);
					return true;
				}
			}
		}
		return false;
	}

	private void addPending(String uri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that finished for another cache file; the URI comes in KEY and the path in PATH. SAVED fires
	 * the autoplay intent and always broadcasts DOWNLOADED. All three results release a pending
	 * URI and may leave the foreground.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app838249.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.KEY");
				if (uri != null && uri.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
							try
							{
								// If the sender has cancelled the PendingIntent, the exception is
								// caught and autoplay is silently skipped.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
					}
					if (isPending(uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							// Dropping the empty set keeps the rule that a null set means no
							// pending URIs; addPending recreates it.
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(uri, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							// With no downloads left, changed state is saved and the foreground
							// notification removed.
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(uri, path);
				}
			}
			else if ("com.mivorio.dev710560.app838249.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.KEY");
				if (uri != null && uri.length() > 0)
					if (isPending(uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
			}
			else if ("com.mivorio.dev710560.app838249.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.KEY");
				if (uri != null && uri.length() > 0)
					if (isPending(uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
			}
		}
	}

	/**
	 * A result belongs to this cache when its AUDIO_CACHE_FILENAME equals currentFile. Results for
	 * other files are still applied when the active map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String file = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.AUDIO_CACHE_FILENAME");
			boolean ourCache = (file != null && file.equals(currentFile));

			if ("com.mivorio.dev710560.app838249.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					// Downloads reported here also join pendingDownloads, so they count as pending
					// even when startDownload was not called for them.
					if (ourCache || cache.hasItem(uri))
					{
						String path = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.TO_PATH");
						cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
						addPending(uri);

						Intent localIntent = new Intent();
						localIntent.setAction("com.mivorio.dev710560.app838249.AudioCache.broadcast.DOWNLOADING");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", uri);
						localIntent.putExtra("com.mivorio.dev710560.app838249.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			if ("com.mivorio.dev710560.app838249.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (ourCache || cache.hasItem(uri))
					{
						String path = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.TO_PATH");
						// Marks the item cached and DOWNLOADED, which through cacheListener also
						// broadcasts STATUS_CHANGE.
						cache.setCached(uri, true);
						cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
						}
						// Captured before the URI leaves pendingDownloads, after which isPending
						// would be false.
						boolean updateActive = ourCache || isPending(uri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						AudioCacheService.this.broadcastDownloaded(uri, path);
						if (updateActive)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!ourCache)
					{
						// the download belongs to another cache file: let the updater record it there
						String path = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.TO_PATH");
						if (file != null && file.length() > 0)
							if (uri != null && uri.length() > 0)
								if (path != null && path.length() > 0)
								{
									// The original extras are copied, so AUTOPLAY and
									// AUTOPLAY_INTENT reach the updater and come back in its SAVED
									// broadcast.
									Intent i = new Intent("com.mivorio.dev710560.app838249.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
										i.putExtras(intent.getExtras());
									i.putExtra("com.mivorio.dev710560.app838249.extra.AUDIO_CACHE_FILENAME", file);
									i.putExtra("com.mivorio.dev710560.app838249.extra.KEY", uri);
									i.putExtra("com.mivorio.dev710560.app838249.extra.PATH", path);
									ContextCompat.startForegroundService(AudioCacheService.this, i);
								}
					}
				}
			}
			else if ("com.mivorio.dev710560.app838249.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (ourCache || cache.hasItem(uri))
					{
						// The notification shows only the file name, taken after the last '/' or,
						// failing that, the last '\\'; for example "/data/a/song.mp3" becomes
						// "song.mp3". A missing path shows empty text.
						long progress = intent.getLongExtra("com.mivorio.dev710560.app838249.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev710560.app838249.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.TO_PATH");
						if (path == null)
							path = "";
						else
						{
							int slashPos = path.lastIndexOf('/');
							if (slashPos < 0)
								slashPos = path.lastIndexOf('\\');
							if (slashPos >= 0)
								path = path.substring(slashPos + 1);
						}
						Notification notification = getNotificationBuilder()
								.setContentText(path)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Uses the same id as startForeground, so it replaces the foreground
						// notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.mivorio.dev710560.app838249.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
					if (ourCache || cache.hasItem(uri))
					{
						// Cancellation sets the item to CANCELLED but sends no extra broadcast
						// beyond STATUS_CHANGE.
						cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
						if (ourCache || isPending(uri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
			}
			else if ("com.mivorio.dev710560.app838249.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
					if (ourCache || cache.hasItem(uri))
					{
						cache.setStatus(uri, CacheItem.CacheState.ERROR);
						String err = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.ERROR_MESSAGE");
						// A non-empty downloader message is passed on; otherwise the generic
						// sendError broadcast is used.
						if (err != null && err.length() > 0)
						{
							Intent localIntent = new Intent();
							localIntent.setAction("com.mivorio.dev710560.app838249.AudioCache.broadcast.ERROR");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.mivorio.dev710560.app838249.extra.ERROR_MESSAGE", err);
							localIntent.putExtra("com.mivorio.dev710560.app838249.extra.FILE", uri);
							localBroadcastManager.sendBroadcast(localIntent);
						}
						else
							sendError();
						if (ourCache || isPending(uri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
			}
		}
	}

	/**
	 * LOADED with MERGE_AND_DELETE comes from preloadCache. When the file differs from currentFile
	 * and has a registered map, the active entries are merged into that map, which then becomes
	 * the active cache under currentFile. The stored file is deleted, marked as not found and
	 * unregistered. A plain LOADED for currentFile switches to the loaded map, merging current
	 * entries, and ends the load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app838249.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FILENAME");
				if (file != null && file.length() > 0)
					if (intent.getBooleanExtra("com.mivorio.dev710560.app838249.extra.MERGE_AND_DELETE", false))
					{
						boolean handled = false;
						if (file.length() > 0)
							if (!file.equals(currentFile))
							{
								AudioCacheMap oldCache = getCacheMap(file);
								if (oldCache != null)
								{
									if (oldCache != null)
									{
										oldCache.mapListener = mapListener;
										oldCache.statusListener = cacheListener;
										if (oldCache != cache && cache != null)
											oldCache.merge(cache);
										cache = oldCache;
										putCacheMap(currentFile, cache);
									}
									// getFileStreamPath resolves the name inside the app's private
									// files directory; the deletion result is ignored.
									File oldCacheFile = getFileStreamPath(file);
									String path = oldCacheFile.getAbsolutePath();
									if (oldCacheFile.exists())
									{
										FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
										{
											@Override
											public final void onResult(boolean deleted)
											{
											}
										});
										deleter.execute(path);
									}
									// Keeps preloadCache from requesting this file again.
									markNotFound(AudioCacheService.this, file);
									if (file != null && file.length() > 0)
										if (cacheMaps != null)
											cacheMaps.remove(file);
									handled = true;
								}
							}
						if (handled)
						{
							// The merged map differs from what was last saved, so the change is
							// stamped and the next save writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file);
						}
					}
					else if (file.equals(currentFile))
					{
						// currentFile already equals file here, so this only picks up the loader's
						// registered map and merges any other active entries into it.
						switchCache(file, true);
						if (file.equals(pendingFile))
							pendingFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file);
						loadingFile = "";
					}
			}
			else if ("com.mivorio.dev710560.app838249.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FILENAME");
				// Only the load this service is tracking is reported as cancelled.
				if (file != null)
					if (file.equals(loadingFile))
					{
						broadcastCancelled(file);
						loadingFile = "";
					}
			}
			else if ("com.mivorio.dev710560.app838249.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FILENAME");
				// A missing file in the merge variant is just remembered as not found; a missing
				// current load becomes a generic error.
				if (intent.getBooleanExtra("com.mivorio.dev710560.app838249.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, file);
				else if (file != null)
					if (file.equals(loadingFile))
					{
						sendError();
						loadingFile = "";
					}
			}
			else if ("com.mivorio.dev710560.app838249.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FILENAME");
				// Errors from merge loads are ignored; only the tracked load reports one.
				if (!intent.getBooleanExtra("com.mivorio.dev710560.app838249.extra.MERGE_AND_DELETE", false))
					if (file != null)
						if (file.equals(loadingFile))
						{
							sendError();
							loadingFile = "";
						}
			}
		}
	}

	/**
	 * Records in private preferences that a file was not found, under "notfound_" plus its name;
	 * apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String file)
	{
		if (file != null && file.length() > 0)
		{
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles saver results, acting only on the file in savingFile. After any of them, savingFile
	 * is cleared and a waiting pendingFile load is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app838249.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FILENAME");
				if (file != null && file.equals(savingFile))
				{
					// Stamping the save time makes hasChangedSinceSave false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev710560.app838249.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev710560.app838249.extra.FILENAME", file);
					localBroadcastManager.sendBroadcast(localIntent);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev710560.app838249.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FILENAME");
				if (file != null)
					if (file.equals(savingFile))
					{
						// A cancelled or failed save leaves lastSaveTime unchanged, so the cache
						// stays flagged as changed and a later saveIfChanged retries it.
						broadcastCancelled(file);
						savingFile = "";
						if (pendingFile != null && pendingFile.length() > 0)
						{
							startLoader(pendingFile);
							pendingFile = "";
						}
					}
			}
			else if ("com.mivorio.dev710560.app838249.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FILENAME");
				if (file != null)
					if (file.equals(savingFile))
					{
						sendError();
						savingFile = "";
						if (pendingFile != null && pendingFile.length() > 0)
						{
							startLoader(pendingFile);
							pendingFile = "";
						}
					}
			}
		}
	}
}
