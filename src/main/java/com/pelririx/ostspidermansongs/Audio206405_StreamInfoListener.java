/*
 * Handles a fetch outcome for one item on an Audio206405 screen: results go straight to
 * showTrackInfo, and errors are filtered by code.
 */
package com.pelririx.ostspidermansongs;

/**
 * Callback for fetching one item's track info; results are forwarded to the outer Audio206405.
 */
final class Audio206405_StreamInfoListener implements DownloadCallbacks.DownloadListener {
    final Audio206405 outer;
    final AudioItem item;

    Audio206405_StreamInfoListener(Audio206405 audio, AudioItem item) {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        // There is no null check here; showTrackInfo receives the result as it arrived.
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastStatusHtml. Every other code is ignored.
        switch(code) {
            default: {
                return;
            }

            case ResourceReader.ERROR_UNKNOWN_HOST: 
            case ResourceReader.ERROR_COULD_NOT_CONNECT: {
                // Each matching error overwrites the previous lastStatusHtml value.
                this.outer.lastStatusHtml = message;
                return;
            }
        }
    }
}
