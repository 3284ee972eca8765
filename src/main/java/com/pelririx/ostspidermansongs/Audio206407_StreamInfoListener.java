/*
 * Listener tying one fetch to an Audio206407 screen and item: results are forwarded to
 * showTrackInfo, and errors may be kept in lastHtml.
 */
package com.pelririx.ostspidermansongs;

final class Audio206407_StreamInfoListener implements DownloadCallbacks.DownloadListener {
    final Audio206407 audio;
    final AudioItem item;
    Audio206407_StreamInfoListener(Audio206407 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        // The result is handed to showTrackInfo together with the item this listener was created
        // for.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String msg, int statusType) {
        // Only status types -3 and -1 store the message in lastHtml; all other types are ignored.
        switch (statusType) {
            case ResourceReader.ERROR_UNKNOWN_HOST:
            case ResourceReader.ERROR_COULD_NOT_CONNECT: 
                // This overwrites any earlier stored message; with no default branch, other codes
                // do nothing.
                audio.lastHtml = msg;
                break;
        }
    }
}
