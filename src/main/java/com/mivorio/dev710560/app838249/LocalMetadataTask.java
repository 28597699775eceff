/*
 * Reads a track's tags with MediaMetadataRetriever on a background thread and hands the resulting
 * TrackInfo, or null on failure, to the callback on the main thread.
 */
package com.mivorio.dev710560.app838249;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

// Reads the tags of a track given by a path or an http(s) URL.
class LocalMetadataTask extends AsyncTask<String, Void, TrackInfo> implements InfoLoadTask {
	private volatile TrackInfoCallback callback;

	LocalMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// With a null or empty URI no data source is set, and TrackInfo is built from the
			// unset retriever.
			if (uris[0] != null && uris[0].length() > 0) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Clearing the callback means a cancelled lookup never reports, even if onPostExecute
		// runs.
		callback = null;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (!isCancelled() && callback != null) {
			callback.onTrackInfo(info);
		}
	}
}
