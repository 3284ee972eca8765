/*
 * Runnable that shows an item's own data on an Audio206403 screen. It closes dialog 3, resets and
 * refills the track fields, refreshes the views and sets showingTrackInfo before showing dialog 2.
 */
package com.pelririx.ostspidermansongs;

final class Audio206403_ShowBasicTrackInfo implements Runnable {
    final Audio206403 activity;
    final AudioItem item;

    Audio206403_ShowBasicTrackInfo(final Audio206403 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; every fetched field is blanked
     * first.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // This runs before the fields are set; updateTrackInfoViews afterwards shows the new
        // values.
        this.activity.prepareInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
