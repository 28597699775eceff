package com.mivorio.dev710560.app838249;

import android.net.Uri;
import android.webkit.URLUtil;

final class UriChecks {
	private static final String ASSET_PREFIX = "file:///android_asset/";

	private UriChecks() {
	}

	static boolean isAppLink(Uri uri) {
		// null gives false; the scheme must match exactly, case included.
		return uri != null && "mivorio".equals(uri.getScheme());
	}

	static String getDisplayName(Uri uri) {
		return uri.toString();
	}

	// A tel: link as the dialer takes it: a '#' in the number would otherwise be cut off as the fragment.
	static Uri toTelUri(Uri uri) {
		// "tel:123#45" becomes "tel:123%2345".
		return Uri.parse(uri.toString().replace("#", "%23"));
	}

	static boolean isLocalUri(Uri uri) {
		// null gives false.
		return uri != null && URLUtil.isAssetUrl(uri.toString());
	}

	static String shorten(String name) {
		return name.startsWith(ASSET_PREFIX) ? name.substring(ASSET_PREFIX.length()) : name;
	}
}
