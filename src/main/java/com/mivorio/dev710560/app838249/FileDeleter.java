package com.mivorio.dev710560.app838249;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread, then reports on the main thread whether all of them went.
class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// With no paths, the result is true.
		boolean deleted = true;
		for (String path : paths) {
			// &= keeps looping after a failed delete, so every path is tried; one failure makes
			// the result false.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted);
	}
}
