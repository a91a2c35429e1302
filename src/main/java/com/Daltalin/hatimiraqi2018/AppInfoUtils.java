/*
 * Reads this app's version name from the package manager, turning a null name or a failed lookup
 * into an empty string so callers never get null.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfoUtils {
	/** The version name from the manifest, or "" when it cannot be read. */
	static String getAppVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version != null ? version : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
