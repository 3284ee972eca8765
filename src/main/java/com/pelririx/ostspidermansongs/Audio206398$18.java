package com.pelririx.ostspidermansongs;

final class Audio206398$18
  implements Runnable {

final Audio206398 owner;
final AudioItem item;

Audio206398$18(Audio206398 owner0, AudioItem item0) {
  owner = owner0;
  item = item0;
}

@Override
public final void run() {
  // Shows dialog 2 without lookup results. Every field except title and description is set to an
  // empty string.
  owner.removeDialog(3);
  owner.clearTrackInfoState();
  owner.prepareTrackInfoDialog();
  // Here prepareTrackInfoDialog() runs before the fields are filled, unlike in Audio206398$17.
  owner.trackInfoTitle = item.title;
  owner.trackInfoArtist = "";
  owner.trackInfoAlbum = "";
  owner.trackInfoYear = "";
  owner.trackInfoShoutcast = "";
  owner.trackInfoDescription = item.description;
  owner.updateTrackInfoViews();
  owner.showingTrackInfo = true;
  owner.showDialog(2);
}

}
