package com.mivorio.dev710560.app838249;

// Progress of a playlist manager's last task; persisted by name in its preferences and sent as EXTRA_STATUS.
enum PlaylistStatus {
	/**
	 * Renaming a constant breaks stored statuses; reordering changes the ordinals
	 * PlaylistErrorCodes indexes by.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, EXPANDING, EXPANDED, SAVING, SAVED,
	CANCELLED_LOADING, CANCELLED_EXPANDING, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
