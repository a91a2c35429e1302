/*
 * Ends a failed track-info request: the progress dialog is removed and a long toast appears
 * instead of the info dialog.
 */
package com.Daltalin.hatimiraqi2018;

import android.widget.Toast;

final class Audio136646TrackInfoFailedRunnable implements Runnable
{

	final Audio136646 outer;

	Audio136646TrackInfoFailedRunnable(Audio136646 activity) 
	{
		outer = activity;
	}

	@Override
	public void run() 
	{
		outer.removeDialog( Audio136646.DIALOG_GETTING_TRACK_INFO );
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
