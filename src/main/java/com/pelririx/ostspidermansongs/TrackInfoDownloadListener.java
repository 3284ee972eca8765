/*
 * Passes a downloaded TrackInfo2 to the activity's showTrackInfo with the item; on errors it only
 * keeps the result text in lastBadHtml for unknown-host or connection failures.
 */
package com.pelririx.ostspidermansongs;

final class TrackInfoDownloadListener implements DownloadCallbacks.DownloadListener {
    final Audio206397 activity;
    final AudioItem item;
    
    TrackInfoDownloadListener(Audio206397 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String result, int error) {
        // Any other error code is ignored.
        switch (error) {
        case ResourceReader.ERROR_UNKNOWN_HOST:
        case ResourceReader.ERROR_COULD_NOT_CONNECT:
            activity.lastBadHtml = result;
            break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }
}
