/*
 * Passes stream metadata results to the Audio136653 activity: a loaded result is shown for the
 * given item, and error HTML is kept on the activity only for status codes -3 and -1, other codes
 * being ignored.
 */
package com.Daltalin.hatimiraqi2018;

final class StreamLoadListener implements 
    StreamMetadataTask.LoadListener {
    
    StreamLoadListener(Audio136653 activity, AudioItem streamItem) {
        outer = activity;
        item = streamItem;
    }

    @Override
    public final void onLoaded(TrackResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String errorHtml, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                outer.lastErrorHtml = errorHtml;
                break;
            default:
                break;
        }
    }
    
    private final Audio136653 outer;
    private final AudioItem item;

}
