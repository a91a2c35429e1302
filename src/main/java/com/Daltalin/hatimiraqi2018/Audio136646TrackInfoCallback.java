/*
 * Receives a tag-reading result for one item and copies it into the Audio136646 track-info fields
 * before opening DIALOG_TRACK_INFO. Unlike the fallback runnable, it calls refreshTrackInfo after
 * the fields are set rather than before, and it fills artist, album and year from the TrackInfo
 * when one arrives.
 */
package com.Daltalin.hatimiraqi2018;

final class Audio136646TrackInfoCallback implements TrackInfoListener
{

	final Audio136646 outer;
	final AudioItem item;
	
	Audio136646TrackInfoCallback(Audio136646 activity, AudioItem item) 
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) 
	{
		outer.removeDialog( Audio136646.DIALOG_GETTING_TRACK_INFO );
		outer.resetTrackInfo();
		// The title always comes from the item, never from the tags that were read.
		outer.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
		if( info != null )
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always blank for these items. Every field is assigned before
		// showDialog( DIALOG_TRACK_INFO ); keep that order.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
	
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		
		outer.refreshTrackInfo();
		
		outer.showDialog( Audio136646.DIALOG_TRACK_INFO );

	}
}
