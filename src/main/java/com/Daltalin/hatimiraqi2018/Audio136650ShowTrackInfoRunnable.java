/*
 * Used when an item's tags cannot be read: it removes managed dialog 3, calls resetTrackInfo and
 * refreshTrackInfo, and opens managed dialog 2 with only the item's title and description. The
 * other four fields are set to empty strings first.
 */
package com.Daltalin.hatimiraqi2018;

final class Audio136650ShowTrackInfoRunnable implements Runnable {
    final Audio136650 audio;
    final AudioItem item;

    Audio136650ShowTrackInfoRunnable(Audio136650 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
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
        this.audio.showDialog(2);
    }
}
