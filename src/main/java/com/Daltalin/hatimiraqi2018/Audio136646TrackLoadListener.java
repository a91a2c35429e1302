/*
 * Listener for a stream metadata fetch of one item. A loaded result goes to the activity's
 * showTrackInfo together with the item kept at construction, so the dialog names the track that
 * was asked about, while an error's message is only recorded.
 */
package com.Daltalin.hatimiraqi2018;

final class Audio136646TrackLoadListener implements StreamMetadataTask.LoadListener
{

	final Audio136646 outer;
	final AudioItem item;
	
	Audio136646TrackLoadListener(Audio136646 activity, AudioItem item) 
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public void onLoaded(TrackResult result)
	{
		outer.showTrackInfo( item, result );
	}

	@Override
	public void onError(String message, int mode)
	{
    	boolean allowMessage = false;
	    // Only modes -3 and -1 store the message in lastErrorHtml. Messages with any other mode
	    // are dropped.
	    switch( mode )
	    {
	        case -3:
	        case -1:
	        	allowMessage = true;
	            break;
	        default:
	            break;
	    }

	    if( allowMessage )
	    {
	    	outer.lastErrorHtml = message;
	    }
	}
}
