/*
 * Closes dialog 3 on the outer object and shows a long toast with the unable_to_get_track_info
 * string, using outer as the Context.
 */
package com.Daltalin.hatimiraqi2018;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {


	final Audio136652 outer;


	TrackInfoFailedRunnable(final Audio136652 outer) {
		super();
		this.outer = outer;
	}


	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
