package com.Daltalin.hatimiraqi2018;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoReceiver implements TrackInfoListener {
	final Audio136651 outer;
	final AudioItem item;
	TrackInfoReceiver(Audio136651 activity, AudioItem playItem) {
		outer = activity;
		item = playItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo t) {
		outer.removeDialog(3);
		Audio136651.resetTrackInfo(outer);
		outer.infoTitle = item.title;
		// A null result clears artist, album and year so values from an earlier track do not show.
		if ( t != null ) {
			outer.infoArtist = t.artist;
			outer.infoAlbum = t.album;
			outer.infoYear = t.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		Audio136651.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio136651.refreshTrackInfo(outer);
		outer.showDialog(2);
	}
}
