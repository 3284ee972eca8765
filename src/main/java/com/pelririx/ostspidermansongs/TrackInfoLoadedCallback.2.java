package com.pelririx.ostspidermansongs;

final class TrackInfoLoadedCallback implements InfoCallback {
    final Audio206397 activity;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio206397 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Closes dialog 3 and its timeout before filling the fields that dialog 2 shows.
        activity.removeDialog(3);
        activity.cancelDialogFetchingTrackInfoTimeout();
        activity.trackInfoTitle = item.title;
        // A null result blanks these fields, so values from an earlier track are not shown.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
        	activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.removeCloseOnTapRunnable();
        activity.showingTrackInfo = true;
        activity.scheduleDismissTrackInfoCallback();
        activity.showDialog(2);
    }
}
