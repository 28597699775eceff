/*
 * Persists a cache map from a worker thread and keeps the service in the foreground on Android O
 * and later. onStartCommand runs on the main thread for each request, counting it and showing the
 * saving notification. onHandleIntent then takes the requests one at a time on the worker thread,
 * saves under a CancellationSignal that onDestroy can cancel, and broadcasts SAVED, CANCELLED or
 * ERROR. It leaves the foreground when the count falls to zero.
 */
package com.mivorio.dev710560.app838249;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.CancellationSignal;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the map that AudioCacheService.putCacheMap holds for extra.FILENAME to that file, as a foreground service,
// and reports the result to the service's AudioCacheSaverReceiver.
public class AudioCacheSaver extends IntentService {
	private LocalBroadcastManager broadcastManager;
	private volatile CancellationSignal cacheTask;
	/**
	 * Read and changed under synchronized(this) because onStartCommand and onHandleIntent run on
	 * different threads.
	 */
	private int foreground; // requests started in the foreground and not yet handled

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		CancellationSignal task = cacheTask;
		if (task != null) {
			task.cancel();
		}
		if (foreground > 0) {
			stopForeground(true);
			foreground = 0;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Before O the count stays zero, so onHandleIntent never calls stopForeground.
		if (intent != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setContentText("")
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();
			synchronized (this) {
				foreground++;
				startForeground(R.id.audio_cache_save_notification, notification);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(file);
		// ERROR stands unless the save runs to its end, so a missing map and an IOException both
		// report ERROR.
		String result = "com.mivorio.dev710560.app838249.AudioCacheSaver.broadcast.ERROR";
		if (map != null) {
			CancellationSignal task = new CancellationSignal();
			cacheTask = task;
			try {
				map.save(this, file, task);
				result = task.isCanceled() ? "com.mivorio.dev710560.app838249.AudioCacheSaver.broadcast.CANCELLED" : "com.mivorio.dev710560.app838249.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			cacheTask = null;
		}
		Intent localIntent = new Intent(result);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(localIntent);
		synchronized (this) {
			// Each handled request undoes one count, so with two requests queued the notification
			// stays until the second is done. The check against zero keeps a request that was
			// counted nowhere from pushing the count below zero.
			if (foreground > 0 && --foreground == 0) {
				stopForeground(true);
			}
		}
	}
}
