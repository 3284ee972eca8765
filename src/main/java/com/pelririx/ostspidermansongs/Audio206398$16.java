package com.pelririx.ostspidermansongs;

final class Audio206398$16
  implements DownloadCallbacks.DownloadListener {

final Audio206398 owner;
final AudioItem item;

Audio206398$16(Audio206398 owner0, AudioItem item0) {
  owner = owner0;
  item = item0;
}

@Override
public final void onResult(TrackInfo2 result) {
  owner.showTrackInfo(item, result);
}

@Override
public final void onError(String urlString, int status) {
  // Only statuses -3 and -1 record the URL in owner.mLastBadHtml. Every other status is ignored.
  switch (status) {
  case -3:
  case -1:
    owner.mLastBadHtml = urlString;
    break;
  default:
    break;
  }
}

}
