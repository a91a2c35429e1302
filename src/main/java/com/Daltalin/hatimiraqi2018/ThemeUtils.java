/*
 * Each reader resolves one attribute, through obtainStyledAttributes or resolveAttribute, and
 * recycles any TypedArray at once. loadThemeValues wraps a context in a given theme, so the
 * getColorValue methods read that theme's text colours rather than the current one.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and theme references from the current theme and from theme overlays. */
final class ThemeUtils {
	static int getColorAttr(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		// Returns 0, which is transparent black, when the attribute has no colour.
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** The theme that attr refers to, or 0. */
	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references, so resourceId is the resource the chain ends
		// in.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context loadThemeValues(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	static int getColorValue(Context themed) {
		return getColorAttr(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or fallback where it has none. */
	static int getColorValue(Context themed, int fallback) {
		TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
