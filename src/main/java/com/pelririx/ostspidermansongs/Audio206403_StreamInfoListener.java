/*
 * Receives a status fetch outcome for an Audio206403 screen. onResult forwards to showTrackInfo
 * with the stored item, and onError may write lastHtml.
 */
package com.pelririx.ostspidermansongs;

/**
 * Fetch callback tied to one activity and item; fetched info is applied to that pair.
 */
final class Audio206403_StreamInfoListener implements DownloadCallbacks.DownloadListener {
    final Audio206403 activity;
    final AudioItem item;

    Audio206403_StreamInfoListener(final Audio206403 activity,
                   final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        // A null trackInfo is passed on unchanged.
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -1 and -3 keep the fetched page
        switch (code) {
            default:
                return;
            // Falls through to the store below; any other code returns without touching lastHtml.
            case ResourceReader.ERROR_COULD_NOT_CONNECT:
            case ResourceReader.ERROR_UNKNOWN_HOST:
        }
        // Each matching error replaces whatever string lastHtml held.
        this.activity.lastHtml = html;
    }
}
