/*
 * Fetches a stream server's status page and turns it into track info for whichever of two listener
 * kinds the task was built with. read does the blocking HTTP work and returns the page text, and
 * onPostExecute treats a Throwable result as the failure path. Exactly one of listener and
 * downloadListener is set, since each constructor leaves the other null.
 */
package com.pelririx.ostspidermansongs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's status page and reports the stream's status.
 * <p>
 * execute(streamUrl) reads {@code scheme://host[:port]/7.html} of the stream's URL, whatever its
 * path (e.g. {@code http://host:8000/;stream} reads {@code http://host:8000/7.html}), with a 5 s
 * timeout and a browser User-Agent, as SHOUTcast v1 servers serve that page only to browsers.
 * <ul>
 * <li>A Listener hears onHtmlReady(page) then onTrackInfoReady(parsed info, or empty() for a page
 * of another form). On a failure it hears onResourceException(ResourceReader code, params) or
 * onNonResourceException(throwable, params), which by default go on to onHtmlReady(null) and
 * onTrackInfoReady(empty()).</li>
 * <li>A DownloadListener hears onResult(info) likewise; on a failure onError(streamUrl, code), then
 * onResult(empty()).</li>
 * </ul>
 * A cancelled task tells only Listener.onCancelled().
 */
public class HtmlFetchTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 5000;
    /**
     * The cap is checked before each read, so the stored page can pass it by up to one buffer: at
     * 16383 bytes one more 4096-byte read gives 20479.
     */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final DownloadCallbacks.DownloadListener downloadListener;

    public HtmlFetchTask(TrackInfoTask.Listener listener) {
        super(listener);
        this.downloadListener = null;
    }

    public HtmlFetchTask(DownloadCallbacks.DownloadListener downloadListener) {
        super(null);
        this.downloadListener = downloadListener;
    }

    @Override
    Object read(String streamUrl) throws Exception {
        if (streamUrl == null || streamUrl.length() == 0) {
            // A null or empty address fails before any connection is opened, so it takes the same
            // failure path as a bad URL.
            throw new MalformedURLException("no stream URL");
        }
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // The size test comes first, so no further read is made once the cap is reached.
                while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // This runs after the stream is closed, on success and on failure alike.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        String page = null;
        TrackInfo2 info = TrackInfo2.empty();
        if (result instanceof Throwable) {
            // fail turns the throwable into the ResourceReader code that is passed on to onError.
            int code = fail((Throwable) result);
            if (this.downloadListener != null) {
                // The stream address is the first execute argument, or null when execute was given
                // none.
                this.downloadListener.onError(this.params.length > 0 ? (String) this.params[0] : null, code);
            }
        } else {
            page = (String) result;
            TrackInfo2 parsed = TrackInfo2.parse(page);
            // A page that parse cannot read leaves info as empty().
            if (parsed != null) {
                info = parsed;
            }
        }
        // Listener callbacks run only for a fetched page, and on failure this method calls none of
        // them.
        if (this.listener != null && !(result instanceof Throwable)) {
            this.listener.onHtmlReady(page);
            this.listener.onTrackInfoReady(info);
        }
        // This runs on both paths, so after onError the DownloadListener still hears
        // onResult(empty()).
        if (this.downloadListener != null) {
            this.downloadListener.onResult(info);
        }
    }
}
