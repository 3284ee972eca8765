package com.pelririx.ostspidermansongs;

/** A {@link DownloadCallbacks.DownloadListener} for download results and resolve errors. */
final class Audio206402$16 implements DownloadCallbacks.DownloadListener {
    final Audio206402        this$0;

    final AudioItem	item;

    Audio206402$16(Audio206402 audio, AudioItem item2) {
        this$0 = audio;
        this.item = item2;
    }

    @Override
    public final void onResult(final TrackInfo2 result) {
        // Passes on the result together with the item this listener was created for.
        this$0.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        // Only codes -3 and -1 store the message in lastBadHtml; every other code is
        // ignored.
        switch (errorCode) {
            case -3:
                this$0.lastBadHtml = errorMessage;
                break;
            case -1:
                this$0.lastBadHtml = errorMessage;
                break;
            default:
                break;
        }
    }
}
