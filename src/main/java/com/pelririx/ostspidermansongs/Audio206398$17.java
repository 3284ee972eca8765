package com.pelririx.ostspidermansongs;

final class Audio206398$17
  implements TrackInfoCallback {

final Audio206398 owner;
final AudioItem item;

Audio206398$17(Audio206398 owner0, AudioItem item0) {
  owner = owner0;
  item = item0;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
  // Dialog 3 is removed before dialog 2 is shown.
  owner.removeDialog(3);
  owner.clearTrackInfoState();
  owner.trackInfoTitle = item.title;
  // A null trackInfo leaves artist, album and year as empty strings rather than null. Title and
  // description always come from the item.
  if (trackInfo != null) {
    owner.trackInfoArtist = trackInfo.artist;
    owner.trackInfoAlbum = trackInfo.album;
    owner.trackInfoYear = trackInfo.year;
  } else {
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
  }
  owner.trackInfoShoutcast = "";
  owner.trackInfoDescription = item.description;
  // The fields are set before this call so the views show the new values.
  owner.updateTrackInfoViews();
  owner.showingTrackInfo = true;
  owner.prepareTrackInfoDialog();
  owner.showDialog(2);
}

}
