/*
 * Takes a tag-reading result for one item, fills the Audio136648 track-info fields and then opens
 * Audio_TRACK_INFO_DIALOG. Title and description come from the item. Artist, album and year come
 * from the TrackInfo and are empty strings when the result is null. Every field is set before
 * updateTrackInfoViews and showDialog run.
 */
package com.Daltalin.hatimiraqi2018;

final class Audio136648TrackInfoCallback implements TrackInfoListener {
    final Audio136648 audio;
    final AudioItem item;

    Audio136648TrackInfoCallback(Audio136648 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.audio.removeDialog(Audio136648.Audio_TRACK_INFO_IN_PROGRESS);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfo();
        this.audio.showDialog(Audio136648.Audio_TRACK_INFO_DIALOG);
    }
}
