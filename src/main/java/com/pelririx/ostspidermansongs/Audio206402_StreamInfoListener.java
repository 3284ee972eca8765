/*
 * Links a status fetch for one item to an Audio206402 screen. onResult calls showTrackInfo with
 * the stored item, and onError keeps the message only for the unknown-host and could-not-connect
 * codes.
 */
package com.pelririx.ostspidermansongs;

/** A {@link DownloadCallbacks.DownloadListener} for download results and resolve errors. */
final class Audio206402_StreamInfoListener implements DownloadCallbacks.DownloadListener {
    final Audio206402        activity;

    final AudioItem	item;

    Audio206402_StreamInfoListener(Audio206402 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 result) {
        // Passes on the result together with the item this listener was created for.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        // Only codes -3 and -1 store the message in lastBadHtml; every other code is
        // ignored.
        switch (errorCode) {
            // Both cases do the same store, and each later matching error overwrites the earlier
            // message.
            case ResourceReader.ERROR_UNKNOWN_HOST:
                activity.lastBadHtml = errorMessage;
                break;
            case ResourceReader.ERROR_COULD_NOT_CONNECT:
                activity.lastBadHtml = errorMessage;
                break;
            default:
                break;
        }
    }
}
