package com.mivorio.dev710560.app838249;

// Stand-in for the ad service's settings (not part of this build): the placements the screens name.
final class AdSettings {
	private AdSettings() {
	}

	enum AdPlacement {
		CONTENT
	}
}
