/*
 * Downloads files as an IntentService. Each queued request naming a source URI and a target path
 * is handled in turn on the worker thread: onHandleIntent calls downloadFile, and each stage is
 * reported through local broadcasts that copy the request's extras. Cancel intents are handled on
 * the main thread in onStartCommand. It matches them against the volatile fromUri and timestamp of
 * the running request. It then sets cancelRequested and the current ProgressReporter's cancelled
 * flag, which reportProgress returns to the downloader.
 */
package com.mivorio.dev710560.app838249;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Handled in onStartCommand. Cancel intents still reach the queue, but onHandleIntent skips
	 * them.
	 */
	static final String ACTION_CANCEL = "com.mivorio.dev710560.app838249.FileDownloader.action.CANCEL";
	static final String EXTRA_FROM_URI = "com.mivorio.dev710560.app838249.extra.FROM_URI";
	/**
	 * A nonzero cancel stamp older than the running request's stamp does not cancel that request.
	 */
	static final String EXTRA_TIMESTAMP = "com.mivorio.dev710560.app838249.extra.TIMESTAMP";
	static final String EXTRA_TO_PATH = "com.mivorio.dev710560.app838249.extra.TO_PATH";
	static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev710560.app838249.extra.ACCEPT_HEADER";
	/**
	 * A response whose content type HttpDownloader rejects against this list ends with an error
	 * broadcast and no file.
	 */
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev710560.app838249.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Defaults to true. When false, an existing destination is reported as downloaded without any
	 * network request.
	 */
	static final String EXTRA_OVERWRITE = "com.mivorio.dev710560.app838249.extra.OVERWRITE";

	/**
	 * Each broadcast copies the request's extras when a request intent is given, then sets
	 * EXTRA_FROM_URI and its own extras over them.
	 */
	static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev710560.app838249.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev710560.app838249.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev710560.app838249.FileDownloader.broadcast.ERROR";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev710560.app838249.extra.ERROR_MESSAGE";
	static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev710560.app838249.FileDownloader.broadcast.PROGRESS";
	static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev710560.app838249.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev710560.app838249.extra.TOTAL_BYTES";
	static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev710560.app838249.FileDownloader.broadcast.CANCELLED";

	/**
	 * Passed to HttpDownloader.download for one request. It keeps the reported total, sizes chunks
	 * from it, and relays progress until cancelled.
	 */
	private final class ProgressReporter implements HttpDownloader.DownloadCallback {
		private String uri;
		private long totalBytes;
		private Intent requestIntent;
		/**
		 * Written on the main thread by onStartCommand or onDestroy and read on the worker thread,
		 * hence volatile.
		 */
		volatile boolean cancelled;

		ProgressReporter(String uri, Intent requestIntent) {
			this.uri = uri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getChunkSize() {
			// Five percent of the total, but never below 2 MiB. For example, 104,857,600 bytes
			// gives 5,242,880, while 10,485,760 bytes gives 524,288, which is raised to 2,097,152.
			// An unset total of zero gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2*1024*1024);
		}

		@Override
		public final boolean reportProgress(long progressBytes) {
			// No progress broadcast is sent once cancelled, and the flag itself is returned.
			if (!cancelled) {
				broadcastProgress(uri, progressBytes, totalBytes, requestIntent);
			}
			return cancelled;
		}
	}

	/**
	 * fromUri and timestamp are written by the worker thread and read by onStartCommand on the
	 * main thread.
	 */
	private volatile String fromUri;
	private volatile boolean cancelRequested;
	private volatile long timestamp;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	volatile ProgressReporter progressReporter;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Lets a download still running on the worker thread see the cancellation.
		cancelRequested = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long otherTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// A zero on either side counts as a match. With a running stamp of 1000, a cancel
				// stamped 900 is ignored, while 1000, 1500 or 0 cancels.
				boolean newer = otherTimestamp == 0L || timestamp == 0L || otherTimestamp >= timestamp;
				// && binds tighter than ||, so a null URI cancels unconditionally. Otherwise the
				// URI must be nonempty, equal the current fromUri, and pass the stamp check.
				if (uri == null || uri.length() > 0 && uri.equals(fromUri) && newer) {
					cancelRequested = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// The super call still queues the intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return; // onStartCommand has handled it
		}
		// fromUri is stored before validation, so the error broadcast below can name it.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// Ends this request with an error broadcast before any file or network work.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Cancellation takes precedence over success: a file returned after a cancel is reported
		// as cancelled. A null file means an error was already broadcast.
		if (cancelRequested) {
			broadcastCancelled(fromUri, intent);
		}
		else if (outputFile != null) {
			broadcastDownloaded(fromUri, outputFile.getAbsolutePath(), intent);
		}
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			// The request extras go in first, so the keys set after them win.
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String fromUri, String message, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_PROGRESS);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_CANCELLED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			// Copies the extras of the given intent, like getExtras does in the other broadcasts.
			localIntent.putExtras(intent);
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(localIntent);
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File destinationFile = new File(toPath);
		// For a directory target, a file name guessed from the URL is appended to it.
		if (destinationFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);  //$NON-NLS-1$
			if (fileName != null) {
				destinationFile = new File(destinationFile, fileName);
			}
			else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}
		// The existing file is returned unchanged and later reported as downloaded.
		if (!overwrite && destinationFile.exists()) {
			return destinationFile;
		}

		WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The lock is not reference counted, so the single release in finally frees it. A failed
		// acquire is only logged, and the download goes ahead without the lock.
		WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppStudio-FileDownloader");  //$NON-NLS-1$
		try {
			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch(UnsupportedOperationException ex) {
					ex.printStackTrace();
				}
			}

			// Sent before the connection opens, with the resolved absolute destination path.
			broadcastDownloading(fromUri, destinationFile.getAbsolutePath(), intent);
			// A fresh reporter per request, built on a copy of the request intent. It is published
			// through the volatile field so a cancel can reach it.
			progressReporter = new ProgressReporter(fromUri, new Intent(intent));
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// The content type is checked before any body is written.
				if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.download(connection, destinationFile, progressReporter);
			}
			return destinationFile;
		}
		catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
			return null;
		}
		finally {
			// Runs on every exit path, including exceptions that propagate from the try block.
			if (wifiLock != null) {
				if (wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

}
