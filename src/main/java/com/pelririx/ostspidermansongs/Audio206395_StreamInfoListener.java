/*
 * onResult passes the TrackInfo2 to showTrackInfo with the stored item. onError filters by code
 * before storing anything.
 */
package com.pelririx.ostspidermansongs;

/**
 * Forwards a finished status-page fetch to the screen for audioItem.
 */
final class Audio206395_StreamInfoListener implements DownloadCallbacks.DownloadListener {
    final Audio206395 activity;
    final AudioItem audioItem;
    
    Audio206395_StreamInfoListener(final Audio206395 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onResult(final TrackInfo2 downloadResult) {
        // There is no null check here; showTrackInfo receives the result as it arrived.
        this.activity.showTrackInfo(this.audioItem, downloadResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml. All other codes are ignored.
        switch (code) {
            case ResourceReader.ERROR_COULD_NOT_CONNECT:
            case ResourceReader.ERROR_UNKNOWN_HOST: {
                // Each matching error replaces the string stored before.
                this.activity.lastBadHtml = lastBadHtml;
            }
            default: {}
        }
    }
}
