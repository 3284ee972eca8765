/*
 * Runnable that opens the track-info dialog for an item with no lookup data. It resets the
 * screen's fields, takes title and description from the item, blanks the rest, refreshes the views
 * and shows dialog 2.
 */
package com.pelririx.ostspidermansongs;

final class Audio198005_ShowBasicTrackInfo implements Runnable {
    final Audio198005 activity;
    final AudioItem item;
    
    Audio198005_ShowBasicTrackInfo(final Audio198005 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // This runs before the fields are set, the reverse of the lookup callback's order; the
        // later updateTrackInfoViews call shows the new values.
        this.activity.prepareInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
