/*
 * InfoCallback that fills an Audio206403 screen's track fields from a lookup result and the stored
 * item, then refreshes the views and opens dialog 2.
 */
package com.pelririx.ostspidermansongs;

final class Audio206403_TrackInfoCallback implements InfoCallback {
    final Audio206403 activity;
    final AudioItem item;

    Audio206403_TrackInfoCallback(final Audio206403 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2. A null trackInfo still shows the dialog, with artist, album
     * and year blank.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Title and description always come from the item, never from trackInfo.
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // This field is never set from trackInfo, so it is blanked on both paths.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // This runs after all six fields are assigned, so the views show only this track.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // It is called after the view update and before showDialog; the basic-info runnable calls
        // it earlier.
        this.activity.prepareInfoDialog();
        this.activity.showDialog(2);
    }
}
