/*
 * When run, closes the activity's getting-track-info dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.Daltalin.hatimiraqi2018;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Audio136653 activity) {
        outer = activity;
    }
    
    @Override
    public void run() {
        outer.removeDialog(Audio136653.DIALOG_GETTING_TRACK_INFO);  
        Toast.makeText(outer, 
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();                
    }

    
    private final Audio136653 outer;
}
