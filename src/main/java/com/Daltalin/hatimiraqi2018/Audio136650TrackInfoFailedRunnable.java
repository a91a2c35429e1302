/*
 * Removes managed dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.Daltalin.hatimiraqi2018;

import android.widget.Toast;

final class Audio136650TrackInfoFailedRunnable implements Runnable {
    final Audio136650 audio;

    Audio136650TrackInfoFailedRunnable(Audio136650 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
