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
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.infoTitle = item.title;
		// A null result clears artist, album and year so values from an earlier track do not show,
		// and the description says that no track info was found.
		if ( info != null ) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = ( info != null ) ? item.description : outer.getString(R.string.no_track_info);
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfo();
		outer.showDialog(2);
	}
}
