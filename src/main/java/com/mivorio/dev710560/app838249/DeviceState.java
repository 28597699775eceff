package com.mivorio.dev710560.app838249;

import android.os.Environment;

// Storage checks for the download cache, which lives on external storage.
final class DeviceState {
	private DeviceState() {
	}

	// Cached files can be read.
	static boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
		// A read-only mount still counts, because reading needs no write access.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	// Files can be written, so downloads may run.
	static boolean isDownloadAllowed() {
		// Read-only mounts are left out, unlike in isStorageAvailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
