/*
 * InfoCallback that turns a tag lookup result into the track-info dialog. It removes dialog 3,
 * resets and refills the activity's fields from the item and the result, then refreshes the views,
 * sets showingTrackInfo and shows dialog 2.
 */
package com.pelririx.ostspidermansongs;

final class Audio198005_TrackInfoCallback implements InfoCallback {
    final Audio198005 activity;
    final AudioItem item;
    
    Audio198005_TrackInfoCallback(final Audio198005 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the info dialog, with artist, album and year left blank.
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
        // This lookup never fills the Shoutcast field, so it is cleared on both paths.
        this.activity.trackInfoShoutcast = "";
        // Title and description always come from the item, not from the lookup result.
        this.activity.trackInfoDescription = this.item.description;
        // The views are refreshed only after every field is assigned, so none of them shows a
        // value from the previous track.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareInfoDialog();
        this.activity.showDialog(2);
    }
}
