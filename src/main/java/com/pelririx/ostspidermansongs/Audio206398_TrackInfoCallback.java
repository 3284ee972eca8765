/*
 * InfoCallback that shows a lookup result on an Audio206398 screen. It resets the m-prefixed
 * fields, fills them from the item and the result, refreshes the views, then sets
 * mShowingTrackInfo and shows dialog 2.
 */
package com.pelririx.ostspidermansongs;

final class Audio206398_TrackInfoCallback
  implements InfoCallback {

final Audio206398 owner;
final AudioItem item;

Audio206398_TrackInfoCallback(Audio206398 owner, AudioItem item) {
  this.owner = owner;
  this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
  // Dialog 3 is removed before dialog 2 is shown.
  owner.removeDialog(3);
  owner.resetTrackInfo();
  owner.mTrackInfoTitle = item.title;
  // A null trackInfo leaves artist, album and year as empty strings rather than null. Title and
  // description always come from the item.
  if (trackInfo != null) {
    owner.mTrackInfoArtist = trackInfo.artist;
    owner.mTrackInfoAlbum = trackInfo.album;
    owner.mTrackInfoYear = trackInfo.year;
  } else {
    owner.mTrackInfoArtist = "";
    owner.mTrackInfoAlbum = "";
    owner.mTrackInfoYear = "";
  }
  // This field is never taken from trackInfo, so it is blank on both paths.
  owner.mTrackInfoShoutcast = "";
  owner.mTrackInfoDescription = item.description;
  // The fields are set before this call so the views show the new values.
  owner.updateTrackInfoViews();
  owner.mShowingTrackInfo = true;
  // Here it is called after updateTrackInfoViews, the opposite order from
  // Audio206398_ShowBasicTrackInfo.
  owner.prepareInfoDialog();
  owner.showDialog(2);
}

}
