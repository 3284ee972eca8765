/*
 * Listener for one item's fetch on an Audio206398 screen: results go to showTrackInfo with the
 * stored item, and errors can record urlString.
 */
package com.pelririx.ostspidermansongs;

final class Audio206398_StreamInfoListener
  implements DownloadCallbacks.DownloadListener {

final Audio206398 owner;
final AudioItem item;

Audio206398_StreamInfoListener(Audio206398 owner, AudioItem item) {
  this.owner = owner;
  this.item = item;
}

@Override
public final void onResult(TrackInfo2 result) {
  owner.showTrackInfo(item, result);
}

@Override
public final void onError(String urlString, int status) {
  // Only statuses -3 and -1 record the URL in owner.mLastBadHtml. Every other status is ignored.
  switch (status) {
  case ResourceReader.ERROR_UNKNOWN_HOST:
  case ResourceReader.ERROR_COULD_NOT_CONNECT:
    owner.mLastBadHtml = urlString;
    break;
  default:
    break;
  }
}

}
