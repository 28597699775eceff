package com.mivorio.dev710560.app838249;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class IntentHelper {
	static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev710560.app838249.NAVIGATION_PAGE";

	private IntentHelper() {
	}

	static void openInBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	// Opens an app link, mivorio:<Screen> or mivorio://<Screen>/<page>: the named screen of this app, given the page.
	static boolean openAppLink(Activity activity, Uri uri) {
		String path = uri.getSchemeSpecificPart();
		// Strips the slashes of the // form, so both link forms give "Screen/page".
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		int slash = path.indexOf('/');
		Intent intent = getScreenIntent(activity, slash < 0 ? path : path.substring(0, slash));
		if (intent == null) {
			return false;
		}
		if (slash >= 0) {
			intent.putExtra(EXTRA_NAVIGATION_PAGE, path.substring(slash));
		}
		activity.startActivity(intent);
		return true;
	}

	static Intent createSmsIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	// An intent for the screen of this app with that simple class name, or null when the app has no such screen.
	static Intent getScreenIntent(Context context, String name) {
		Intent intent = new Intent().setClassName(context, IntentHelper.class.getPackage().getName() + "." + name);
		// resolveActivityInfo is null when no activity with that class name is declared.
		return intent.resolveActivityInfo(context.getPackageManager(), 0) != null ? intent : null;
	}
}
