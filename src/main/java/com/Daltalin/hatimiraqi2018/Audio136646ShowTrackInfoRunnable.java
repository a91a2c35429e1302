/*
 * Used when an item's tags cannot be read: it closes DIALOG_GETTING_TRACK_INFO, calls
 * resetTrackInfo and refreshTrackInfo, and opens DIALOG_TRACK_INFO showing only the item's title
 * and description, with the other fields set to empty strings.
 */
package com.Daltalin.hatimiraqi2018;

final class Audio136646ShowTrackInfoRunnable implements Runnable
{

	final Audio136646 outer;
	final AudioItem item;
	
	Audio136646ShowTrackInfoRunnable(Audio136646 activity, AudioItem item) 
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public void run() 
	{
		outer.removeDialog( Audio136646.DIALOG_GETTING_TRACK_INFO );
		outer.resetTrackInfo();
		outer.refreshTrackInfo();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
	
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		
		outer.showDialog( Audio136646.DIALOG_TRACK_INFO );
	}
}
