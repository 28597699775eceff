package com.mivorio.dev710560.app838249;

/**
 * Callers must handle null; the fields of a TrackInfo are never null.
 */
interface TrackInfoCallback {
	// info is null when the track's tags could not be read.
	void onTrackInfo(TrackInfo info);
}
