package com.mivorio.dev710560.app838249;

import android.net.Uri;

// The link as it is handed to another app. The flags name the builder's sanitizing options; links go out as they are.
final class UriFormatter {
	private UriFormatter() {
	}

	static Uri format(Uri uri, int flags) {
		return uri;
	}

	static Uri toExternalUri(Uri uri) {
		// The same Uri object comes back, null included.
		return format(uri, 5383);
	}
}
