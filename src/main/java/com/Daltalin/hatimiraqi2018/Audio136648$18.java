package com.Daltalin.hatimiraqi2018;

final class Audio136648$18 implements Runnable {
    final Audio136648 audio;
    final AudioItem item;

    Audio136648$18(Audio136648 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio136648.access$5000(this.audio);
        Audio136648.access$5200(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio136648.access$4800(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
