package com.pelririx.ostspidermansongs;

final class Audio206398$16
  implements Downloader.DownloadListener {

final Audio206398 owner;
final AudioItem item;

Audio206398$16(Audio206398 owner0, AudioItem item0) {
  owner = owner0;
  item = item0;
}

@Override
public final void onResult(DownloadResult result) {
  owner.showTrackInfo(item, result);
}

@Override
public final void onStatusChanged(String urlString, int status) {
  // Only statuses -3 and -1 record the URL in owner.lastBadHtml. Every other status is ignored.
  switch (status) {
  case -3:
  case -1:
    owner.lastBadHtml = urlString;
    break;
  default:
    break;
  }
}

}
