/*
 * Runnable that opens dialog 2 on an Audio206405 screen from the item alone. Title and description
 * come from the item; artist, album, year and Shoutcast are set to empty strings.
 */
package com.pelririx.ostspidermansongs;

final class Audio206405_ShowBasicTrackInfo implements Runnable {
	final Audio206405 outer;
	final AudioItem item;

	Audio206405_ShowBasicTrackInfo(Audio206405 audio, AudioItem item) {
		super();
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		// This is called before the fields are filled; the later updateTrackInfoViews call shows
		// them.
		this.outer.prepareInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
