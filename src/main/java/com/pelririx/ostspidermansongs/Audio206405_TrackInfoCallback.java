/*
 * InfoCallback that shows a lookup result in dialog 2 on the Audio206405 screen held in outer2. It
 * closes dialog 3, resets and refills the track fields, refreshes the views and sets
 * showingTrackInfo.
 */
package com.pelririx.ostspidermansongs;

final class Audio206405_TrackInfoCallback implements InfoCallback {
	final Audio206405 outer2;
	final AudioItem item;

	Audio206405_TrackInfoCallback(Audio206405 audio, AudioItem item) {
		super();
		this.outer2 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer2.removeDialog(3);
		this.outer2.resetTrackInfo();
		// Title and description always come from the stored item.
		this.outer2.trackInfoTitle = this.item.title;
		// A null trackInfo blanks artist, album and year rather than leaving the previous track's
		// values.
		if(trackInfo != null) {
			this.outer2.trackInfoArtist = trackInfo.artist;
			this.outer2.trackInfoAlbum = trackInfo.album;
			this.outer2.trackInfoYear = trackInfo.year;
		}
		else {
			this.outer2.trackInfoArtist = "";
			this.outer2.trackInfoAlbum = "";
			this.outer2.trackInfoYear = "";
		}

		// Always cleared, whatever trackInfo holds.
		this.outer2.trackInfoShoutcast = "";
		this.outer2.trackInfoDescription = this.item.description;
		// This runs after every field is set, so no value from an earlier track shows.
		this.outer2.updateTrackInfoViews();
		this.outer2.showingTrackInfo = true;
		this.outer2.prepareInfoDialog();
		this.outer2.showDialog(2);
	}
}
