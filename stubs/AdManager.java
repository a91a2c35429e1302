/*
 * Both methods have empty bodies, so no banner loads and resume does nothing.
 */
package com.Daltalin.hatimiraqi2018;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: a banner and a resume that show nothing.
 */
final class AdManager {
	static void loadBanner(Activity activity, LinearLayout container) {
	}

	static void resume() {
	}
}
