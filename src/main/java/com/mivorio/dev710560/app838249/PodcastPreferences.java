package com.mivorio.dev710560.app838249;

import android.content.Context;

// The player the screens use for their tracks: every screen streams, and no setting chooses another.
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * Always STREAM; the context is never read.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
