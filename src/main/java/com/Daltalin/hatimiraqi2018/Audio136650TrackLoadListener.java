/*
 * Holds one item so that a loaded TrackResult can be shown for it through the activity's
 * showTrackInfo.
 */
package com.Daltalin.hatimiraqi2018;

/**
 * Passes track results to the activity. Only statuses -3 and -1 store their message as the
 * activity's lastBadHtml.
 */
final class Audio136650TrackLoadListener implements StreamMetadataTask.LoadListener {
    final Audio136650 audio;
    final AudioItem item;

    Audio136650TrackLoadListener(Audio136650 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int status) {
        switch (status) {
            case -3:
            case -1:
                // With no break, the case falls into the empty default, which has the same effect
                // as breaking.
                this.audio.lastBadHtml = message;
            default:
        }
    }
}
