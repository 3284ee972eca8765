/*
 * Fills the owner's track-info fields from the item alone, for when no looked-up details are
 * available. Title and description come from the item, and the other fields are blanked.
 */
package com.pelririx.ostspidermansongs;

final class TrackInfoFallback implements Runnable {
	
	private final Audio206394 owner;
	private final AudioItem item;
	
	TrackInfoFallback(Audio206394 controller, AudioItem item) {
		owner = controller;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// 3: progress dialog
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Called before the fields are filled, while the callbacks in TrackInfoLoadedCallback call
		// it afterwards.
		owner.prepareInfoDialog();
        owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// populate dialog views
		owner.updateTrackInfoViews();
		// Set before showDialog, so the owner treats the info dialog as showing from this point.
		owner.showingTrackInfo = true;
		// 2: track info dialog
		owner.showDialog(2);
	}

}
