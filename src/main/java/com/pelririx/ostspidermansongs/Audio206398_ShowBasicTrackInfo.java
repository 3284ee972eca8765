/*
 * Runnable that opens the track-info dialog on an Audio206398 screen for an item with no lookup
 * results. It fills the m-prefixed fields from the item, then refreshes the views and shows dialog
 * 2.
 */
package com.pelririx.ostspidermansongs;

final class Audio206398_ShowBasicTrackInfo
  implements Runnable {

final Audio206398 owner;
final AudioItem item;

Audio206398_ShowBasicTrackInfo(Audio206398 owner, AudioItem item) {
  this.owner = owner;
  this.item = item;
}

@Override
public final void run() {
  // Shows dialog 2 without lookup results. Every field except title and description is set to an
  // empty string.
  owner.removeDialog(3);
  owner.resetTrackInfo();
  owner.prepareInfoDialog();
  // Here prepareTrackInfoDialog() runs before the fields are filled, unlike in Audio206398_TrackInfoCallback.
  owner.mTrackInfoTitle = item.title;
  owner.mTrackInfoArtist = "";
  owner.mTrackInfoAlbum = "";
  owner.mTrackInfoYear = "";
  owner.mTrackInfoShoutcast = "";
  owner.mTrackInfoDescription = item.description;
  owner.updateTrackInfoViews();
  // The flag is set just before showDialog, after the views already hold the item's values.
  owner.mShowingTrackInfo = true;
  owner.showDialog(2);
}

}
