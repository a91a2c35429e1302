package com.Daltalin.hatimiraqi2018;

final class Audio136646ShowTrackInfoRunnable implements Runnable
{

	final Audio136646 outer;
	final AudioItem item;
	
	Audio136646ShowTrackInfoRunnable(Audio136646 p, AudioItem item) 
	{
		outer = p;
		this.item = item;
	}

	@Override
	public void run() 
	{
		// Dialog ids: 3 = progress, 2 = track info
		outer.removeDialog( 3 );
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
		
		outer.showDialog( 2 );
	}
}
