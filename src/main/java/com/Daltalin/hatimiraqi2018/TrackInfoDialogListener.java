/*
 * Fills the Audio136653 activity's track info fields once a lookup finishes, then swaps the
 * getting-track-info dialog for the track info dialog. Title and description always come from the
 * item; artist, album and year come from the result, or are blanked when it is null.
 */
package com.Daltalin.hatimiraqi2018;

final class TrackInfoDialogListener  implements 
    TrackInfoListener {
    
    TrackInfoDialogListener(Audio136653 activity, AudioItem item) {
        outer = activity; 
        currItem = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo result) {
        outer.removeDialog(Audio136653.DIALOG_GETTING_TRACK_INFO);
        // Cleared before refilling so no field from an earlier track is carried into this dialog.
        outer.resetTrackInfo();
        
        outer.trackInfoTitle = currItem.title;
        
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;                        
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = currItem.description;
        outer.setTrackInfoFieldsVisible();            
        
        // All fields are filled before showDialog(DIALOG_TRACK_INFO) is called.
        outer.showingTrackInfo = true;
        outer.updateTrackInfoOptionsMenuItem();                
        outer.showDialog(Audio136653.DIALOG_TRACK_INFO); 
    }

    
    private final Audio136653 outer;
    private final AudioItem currItem;
}
