/*
 * Static readers for three cache switches stored in the default shared preferences.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The cache settings, read from the app's default shared preferences.
 */
public final class CachePreferences {

    /** Whether files may be downloaded into and deleted from the cache. */
    public static boolean isCacheEnabled() {
        // Each call reads the preferences afresh, so a changed setting applies at once. A key that
        // was never set counts as true.
        return preferences().getBoolean("cache_enabled", true);
    }

    /** Whether downloaded files are kept in the cache. */
    public static boolean shouldKeep() {
        return preferences().getBoolean("cache_keep_files", true);
    }

    /** Whether queued entries are downloaded on their own. */
    public static boolean shouldAutoDownload() {
        return preferences().getBoolean("cache_auto_download", true);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
    }
}
