/*
 * Used when an item's tags cannot be read: it removes the Audio_TRACK_INFO_IN_PROGRESS dialog,
 * calls resetTrackInfo and refreshTrackInfo, and then opens Audio_TRACK_INFO_DIALOG with the
 * item's title and description. Artist, album, year and shoutcast are set to empty strings, so
 * nothing from an earlier track is shown.
 */
package com.Daltalin.hatimiraqi2018;

final class Audio136648ShowTrackInfoRunnable implements Runnable {
    final Audio136648 audio;
    final AudioItem item;

    Audio136648ShowTrackInfoRunnable(Audio136648 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio136648.Audio_TRACK_INFO_IN_PROGRESS);
        this.audio.resetTrackInfo();
        this.audio.refreshTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio136648.Audio_TRACK_INFO_DIALOG);
    }
}
