package com.mivorio.dev710560.app838249;

import android.content.Context;
import java.util.Arrays;

final class AppConfig {
	private AppConfig() {
	}

	// The screen's place among the app's screens (R.array.activity_000_classes), -1 when it is not one of them.
	static int getId(Context context) {
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(context.getClass().getSimpleName());
	}
}
