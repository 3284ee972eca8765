package com.pelririx.ostspidermansongs;

final class Audio206402$18 implements Runnable {
    final Audio206402        this$0;
    final AudioItem	item;

    Audio206402$18(Audio206402 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareInfoDialog();
        this$0.trackInfoTitle       = item.title;
        this$0.trackInfoArtist      = "";
        this$0.trackInfoAlbum       = "";
        this$0.trackInfoYear        = "";
        this$0.trackInfoShoutcast   = "";
        this$0.trackInfoDescription = item.description;

        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
