/*
 * Reads the stored player type, which is STREAM when nothing is stored.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
final class PodcastPreferences {
	/**
	 * A stored name that is no PlayerType constant makes valueOf throw IllegalArgumentException.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
