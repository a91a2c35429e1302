/*
 * Hands stream-metadata callbacks for one AudioItem to the Audio136651 activity: a loaded result
 * goes to showTrackInfo.
 */
package com.Daltalin.hatimiraqi2018;

final class MetadataLoadListener implements StreamMetadataTask.LoadListener {
	final Audio136651 outer;
	final AudioItem item;
	MetadataLoadListener(Audio136651 activity, AudioItem playItem) {
		outer = activity;
		item = playItem;
	}

	@Override
	public final void onLoaded(TrackResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep their HTML in lastErrorHtml; every other code is ignored.
		switch (code) {
			case -3:
			case -1:
				outer.lastErrorHtml = html;
				break;
			default:
				break;
		}
	}
}
