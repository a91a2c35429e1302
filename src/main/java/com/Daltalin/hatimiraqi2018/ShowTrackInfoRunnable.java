/*
 * Two runnables fill a track-info dialog using only the AudioItem's title and description, clear
 * the artist, album, year and shoutcast fields, and then show the dialog. One drives Audio136652
 * with numeric dialog ids; the other drives Audio136653 with its named dialog constants.
 */
package com.Daltalin.hatimiraqi2018;

final class ShowTrackInfoRunnable implements Runnable {



	final Audio136652 outer;


	final AudioItem item;


	ShowTrackInfoRunnable(final Audio136652 outer, final AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.clearTrackInfoTask();

		outer.prepareTrackInfoDialog();

		// The fields are set before updateTrackInfoViews so the views show these values, and
		// showingTrackInfo is set before showDialog.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoViews();

		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}

final class Audio136653ShowTrackInfoRunnable implements Runnable {
    
    Audio136653ShowTrackInfoRunnable(Audio136653 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio136653.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
        outer.updateTrackInfoOptionsMenuItem();
        
        // The fields are filled before setTrackInfoFieldsVisible and showDialog so the dialog
        // opens with these values.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        outer.setTrackInfoFieldsVisible();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio136653.DIALOG_TRACK_INFO);    
    }

    private final Audio136653 outer;
    private final AudioItem item;
}
