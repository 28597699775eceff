package com.mivorio.dev710560.app838249;

import android.content.Context;
import android.util.DisplayMetrics;

// How grids pick their columns: the configured count fits the screen's narrow side, wider layouts get more columns.
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * Always true; the context is never read.
	 */
	static boolean useAutoColumns(Context context) {
		return true;
	}

	/**
	 * The smaller side, so portrait and landscape give the same value: 1080 x 1920 gives 1080.
	 */
	static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
