package com.mivorio.dev710560.app838249;

import android.content.Context;

// The text shared as "Listening to ..." when no track gives one: the screens' fallback index is -1, the app's name.
final class AudioText {
	private AudioText() {
	}

	/**
	 * Any index gives the app's name.
	 */
	static String getText(Context context, int index) {
		return context.getString(R.string.app_name);
	}
}
