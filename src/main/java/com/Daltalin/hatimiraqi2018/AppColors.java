/*
 * Gives the app-name string resource and its text, which shares use as the source name when no
 * track title is available.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.Context;

/** The name that shared texts give as their source: the app's name. */
final class AppColors {
	static int getSourceNameResId(Context context) {
		return R.string.app_name;
	}

	static String getSourceName(Context context, int resId) {
		return context.getString(resId);
	}
}
