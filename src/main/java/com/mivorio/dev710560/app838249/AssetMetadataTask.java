/*
 * Reads the tags of a bundled audio asset on a worker thread with MediaMetadataRetriever and
 * passes the resulting TrackInfo to a callback on the main thread. A failed read delivers null,
 * and cancelling drops the callback so that nothing is delivered.
 */
package com.mivorio.dev710560.app838249;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

// Reads the tags of a bundled asset track.
class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements InfoLoadTask {
	/**
	 * Cleared by onCancelled, after which onPostExecute delivers nothing.
	 */
	private volatile TrackInfoCallback callback;

	AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is read; its offset and length pick the asset's slice out
			// of the packaged file.
			AssetFileDescriptor afd = files[0];
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
		callback = null;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (!isCancelled() && callback != null) {
			callback.onTrackInfo(info);
		}
	}
}
