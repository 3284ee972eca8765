/*
 * Two InfoCallback implementations run the same steps, one on an Audio206394 and one on an
 * Audio206397. Each closes dialog 3, resets the info fields and fills them from the item and the
 * looked-up TrackInfo. It then refreshes the views and shows dialog 2. A change to one class
 * usually needs the same change in the other.
 */
package com.pelririx.ostspidermansongs;

final class TrackInfoLoadedCallback implements InfoCallback {
	
	private final Audio206394 owner;
	private final AudioItem item;
	
	TrackInfoLoadedCallback(Audio206394 controller, AudioItem item) {
		owner = controller;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: progress dialog
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null TrackInfo counts as a lookup with no data: artist, album and year are blank
		// rather than an error.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here, since neither source supplies it.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// populate dialog views
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Runs after the fields and views are set, just before the dialog is shown.
		owner.prepareInfoDialog();
		// 2: track info dialog
		owner.showDialog(2);
	}

}

/**
 * Same sequence as TrackInfoLoadedCallback but for Audio206397, whose track-info fields it writes
 * directly.
 */
final class ShowTrackInfoCallback implements InfoCallback {
    final Audio206397 activity;
    final AudioItem item;
    
    ShowTrackInfoCallback(Audio206397 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // Title and description always come from the item, even when the lookup returned nothing.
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
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareInfoDialog();
        activity.showDialog(2);
    }
}
