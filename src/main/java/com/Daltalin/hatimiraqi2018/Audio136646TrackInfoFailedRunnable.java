package com.Daltalin.hatimiraqi2018;

import android.widget.Toast;

final class Audio136646TrackInfoFailedRunnable implements Runnable
{

	final Audio136646 outer;

	Audio136646TrackInfoFailedRunnable(Audio136646 p) 
	{
		outer = p;
	}

	@Override
	public void run() 
	{
		// Dialog id 3 = progress
		outer.removeDialog( 3 );
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
