/*
 * Runnable that shows dialog 2 for an item without any lookup. Title and description come from the
 * item; artist, album, year and Shoutcast are blanked.
 */
package com.pelririx.ostspidermansongs;

final class Audio206395_ShowBasicTrackInfo implements Runnable {
    final Audio206395 activity;
    final AudioItem audioItem;
    
    Audio206395_ShowBasicTrackInfo(final Audio206395 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareInfoDialog();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // This runs after all six fields are set, so the views show this item's values.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
