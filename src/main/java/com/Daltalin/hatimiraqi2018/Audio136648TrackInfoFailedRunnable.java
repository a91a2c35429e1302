/*
 * Closes the Audio_TRACK_INFO_IN_PROGRESS dialog and shows a long toast saying that the track info
 * could not be fetched.
 */
package com.Daltalin.hatimiraqi2018;

import android.widget.Toast;

final class Audio136648TrackInfoFailedRunnable implements Runnable {
    final Audio136648 audio;

    Audio136648TrackInfoFailedRunnable(Audio136648 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio136648.Audio_TRACK_INFO_IN_PROGRESS);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
