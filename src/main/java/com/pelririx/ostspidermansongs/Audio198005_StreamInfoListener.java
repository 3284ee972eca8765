/*
 * onResult hands the TrackInfo2 to showTrackInfo with the stored item. onError records the url
 * only for the unknown-host and could-not-connect codes.
 */
package com.pelririx.ostspidermansongs;

/**
 * Keeps the activity and item so results reach the screen that asked for them.
 */
final class Audio198005_StreamInfoListener implements DownloadCallbacks.DownloadListener {
    final Audio198005 activity;
    final AudioItem item;
    
    Audio198005_StreamInfoListener(final Audio198005 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onError(final String url, final int code) {
        switch (code) {
            // Only codes -3 and -1 keep the returned text
            case ResourceReader.ERROR_UNKNOWN_HOST:
            case ResourceReader.ERROR_COULD_NOT_CONNECT:
                // The url parameter is what lands in lastBadHtml, and each later matching error
                // overwrites it.
                this.activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onResult(TrackInfo2 trackInfo) {
        // Result handling stays in the activity; this callback only forwards.
        this.activity.showTrackInfo(this.item, trackInfo);
    }
}
