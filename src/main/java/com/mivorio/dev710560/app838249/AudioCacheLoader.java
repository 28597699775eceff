/*
 * Loads a saved cache map on a worker thread and publishes it. Each request builds a fresh map and
 * loads it under a new CancellationSignal that onDestroy can cancel. Only a load that runs to its
 * end is passed on to the service. The outcome is broadcast with the action LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.mivorio.dev710560.app838249;

import android.app.IntentService;
import android.content.Intent;
import android.os.CancellationSignal;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a cache map file (extra.FILENAME), hands the map to AudioCacheService.putCacheMap and reports the result
// to the service's AudioCacheLoaderReceiver, with the request's extras.
public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * The signal of the request in progress, null between requests. It is volatile because
	 * onDestroy reads it on the main thread while onHandleIntent sets it on the worker thread.
	 */
	private volatile CancellationSignal cacheTask;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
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
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.FILENAME");
		AudioCacheMap map = new AudioCacheMap();
		CancellationSignal task = new CancellationSignal();
		cacheTask = task;
		String result;
		try {
			map.load(this, file, task);
			// A cancelled load leaves this fresh map empty, so it must not replace the service's
			// map.
			if (task.isCanceled()) {
				result = "com.mivorio.dev710560.app838249.AudioCacheLoader.broadcast.CANCELLED";
			}
			else {
				AudioCacheService.putCacheMap(file, map);
				result = "com.mivorio.dev710560.app838249.AudioCacheLoader.broadcast.LOADED";
			}
		}
		catch (FileNotFoundException e) {
			result = "com.mivorio.dev710560.app838249.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException e) {
			e.printStackTrace();
			result = "com.mivorio.dev710560.app838249.AudioCacheLoader.broadcast.ERROR";
		}
		cacheTask = null;
		Intent localIntent = new Intent(result);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras, FILENAME among them, travel back with the result.
		localIntent.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(localIntent);
	}
}
