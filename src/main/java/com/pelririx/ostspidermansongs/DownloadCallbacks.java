/*
 * The private constructor means it is never instantiated; it only scopes DownloadListener, which
 * Audio206408_StreamInfoListener implements.
 */
package com.pelririx.ostspidermansongs;

/**
 * Holder of the callback that HtmlFetchTask reports a stream's status to.
 */
public final class DownloadCallbacks {
    private DownloadCallbacks() {
    }

    /** Told of each failure (with the stream URL and a ResourceReader code), then of the result. */
    public interface DownloadListener {
        void onResult(TrackInfo2 info);

        void onError(String url, int code);
    }
}
