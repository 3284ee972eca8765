package com.pelririx.ostspidermansongs;

final class Audio206395$17 implements InfoCallback {
    final /* synthetic */ Audio206395 this$0;
    final /* synthetic */ AudioItem val$audioItem;
    
    Audio206395$17(final Audio206395 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        // The fields must be set before updateTrackInfoViews and showDialog read them.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareInfoDialog();
        this.this$0.showDialog(2);
    }
}
