package com.pelririx.ostspidermansongs;

final class Audio198005$18 implements Runnable {
    final Audio198005 activity;
    final AudioItem item;
    
    Audio198005$18(final Audio198005 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void run() {
        this.activity.removeDialog(3);
        Audio198005.access$5100(this.activity);
        Audio198005.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio198005.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
