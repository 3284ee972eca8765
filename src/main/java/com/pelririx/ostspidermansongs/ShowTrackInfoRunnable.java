/*
 * Fills the activity's track-info fields from the item's title and description alone, clearing the
 * others, then refreshes the views and opens dialog 2.
 */
package com.pelririx.ostspidermansongs;

final class ShowTrackInfoRunnable implements Runnable {
        
    final Audio206397 activity;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio206397 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as ShowTrackInfoCallback with no loaded info. Only title and description
        // stay filled.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // Set before showDialog, so the activity already counts the dialog as showing when it
        // opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
