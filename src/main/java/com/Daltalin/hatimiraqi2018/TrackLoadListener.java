/*
 * Forwards StreamMetadataTask callbacks for one AudioItem to Audio136652. A successful load passes
 * the item and result to onTrackLoaded, and errors with code -1 or -3 store the received text in
 * lastBadHtml.
 */
package com.Daltalin.hatimiraqi2018;

// Callback
final class TrackLoadListener implements StreamMetadataTask.LoadListener {


	final Audio136652 outer;


	final AudioItem item;


	TrackLoadListener(final Audio136652 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onLoaded(final TrackResult result) {
		outer.onTrackLoaded(item, result);
	}


	@Override
	public final void onError(final String badHtml, final int code) {
		// Only these two error codes keep the received text.
		switch (code) {
			case -3:
			// Any other code leaves lastBadHtml holding its previous value.
			case -1:
				outer.lastBadHtml = badHtml;
				break;
		}
	}
}
