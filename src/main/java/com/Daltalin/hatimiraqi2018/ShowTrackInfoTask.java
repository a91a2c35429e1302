/*
 * Runnable that swaps dialog 3 for dialog 2 filled with the item's title and description, with
 * artist, album, year and shoutcast left blank.
 */
package com.Daltalin.hatimiraqi2018;

final class ShowTrackInfoTask implements Runnable {
	final Audio136651 outer;
	final AudioItem item;
	ShowTrackInfoTask(Audio136651 activity, AudioItem playItem) {
		outer = activity;
		item = playItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.refreshTrackInfo();
		outer.infoTitle = item.title;
		// Empty strings, not nulls, clear whatever an earlier track set.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
