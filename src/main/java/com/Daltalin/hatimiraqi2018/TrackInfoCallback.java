/*
 * Receives the result of a track-info lookup for one AudioItem, copies artist, album and year into
 * Audio136652, then refreshes the views and shows dialog 2.
 */
package com.Daltalin.hatimiraqi2018;

final class TrackInfoCallback implements TrackInfoListener {


	final Audio136652 outer;


	final AudioItem item;


	TrackInfoCallback(final Audio136652 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);

		outer.clearTrackInfoTask();

		outer.trackInfoTitle = item.title;

		// A null result sets the three fields to empty strings, so values from an earlier track
		// are not shown.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoViews();

		outer.showingTrackInfo = true;

		outer.prepareTrackInfoDialog();

		outer.showDialog(2);
	}
}
