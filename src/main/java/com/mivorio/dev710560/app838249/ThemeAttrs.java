/*
 * Resolves theme attributes either to resource ids or to colours. Each colour getter reads one
 * attribute through a single-entry TypedArray, using a fallback when the attribute is unset.
 * getThemedContext wraps a context with a style so that later lookups read that style's values.
 */
package com.mivorio.dev710560.app838249;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Colours and styles read from the current theme.
final class ThemeAttrs {
	private ThemeAttrs() {
	}

	// The resource (e.g. a style) that a theme attribute points to, 0 if none.
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references through to the final resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context context, int styleRes) {
		return new ContextThemeWrapper(context, styleRes);
	}

	static int getTextColor(Context themed) {
		// Falls back to 0, which as a colour is fully transparent.
		return getColor(themed, android.R.attr.textColorPrimary, 0);
	}

	static int getSecondaryColor(Context themed, int fallback) {
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	static int resolveColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		int color = array.getColor(0, fallback);
		// Recycled right after the read because TypedArrays are pooled and must not be used once
		// returned.
		array.recycle();
		return color;
	}
}
