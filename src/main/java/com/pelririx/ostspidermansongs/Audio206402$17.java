package com.pelririx.ostspidermansongs;

final class Audio206402$17 implements InfoCallback {
    final Audio206402        this$0;

    final AudioItem	item;

    Audio206402$17(Audio206402 audio, AudioItem item2) {
        this$0 = audio;
        this.item = item2;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle       = item.title;
        if (info != null) {
            this$0.trackInfoArtist      = info.artist;
            this$0.trackInfoAlbum       = info.album;
            this$0.trackInfoYear        = info.year;
        } else {
            this$0.trackInfoArtist      = "";
            this$0.trackInfoAlbum       = "";
            this$0.trackInfoYear        = "";
        }
        // Always cleared here, whether or not info arrived.
        this$0.trackInfoShoutcast   = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareInfoDialog();
        // Fields are filled and ellipsized before the dialog is shown, so it opens with the new
        // values.
        this$0.showDialog(2);
    }
}
