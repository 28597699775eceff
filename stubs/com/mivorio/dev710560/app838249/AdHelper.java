package com.mivorio.dev710560.app838249;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the ad service (not part of this build): loads no ads, the ad container stays empty.
final class AdHelper {
	private AdHelper() {
	}

	static void loadContentAd(Activity activity, LinearLayout layout) {
	}

	static void loadContentAd(Activity activity, LinearLayout layout, AdSettings.AdPlacement placement) {
	}

	static void onRestart() {
	}
}
