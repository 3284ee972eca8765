/*
 * InfoCallback for Audio206395 that replaces dialog 3 with dialog 2. It resets the screen's
 * fields, takes title and description from the stored item, and takes artist, album and year from
 * the result, with empty strings when the result is null.
 */
package com.pelririx.ostspidermansongs;

final class Audio206395_TrackInfoCallback implements InfoCallback {
    final Audio206395 activity;
    final AudioItem audioItem;
    
    Audio206395_TrackInfoCallback(final Audio206395 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This callback never fills the Shoutcast field, so it is cleared on both paths.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // The fields must be set before updateTrackInfoViews and showDialog read them.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareInfoDialog();
        this.activity.showDialog(2);
    }
}
