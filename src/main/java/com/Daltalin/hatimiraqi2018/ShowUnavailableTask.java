/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.Daltalin.hatimiraqi2018;

import android.widget.Toast;

final class ShowUnavailableTask implements Runnable {
	final Audio136651 outer;
	ShowUnavailableTask(Audio136651 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
