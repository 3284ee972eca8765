/*
 * Runs a subclass's read on AsyncTask's worker thread and carries the outcome back to the main
 * thread as one Object: either a result or the exception read threw. A subclass's onPostExecute
 * passes that object to onTags. onTags sends a Throwable through fail to the Listener's error
 * methods, and a result to the listener and an InfoCallback. The listener is optional throughout:
 * every call to it is guarded by a null check.
 */
package com.pelririx.ostspidermansongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Base of the track-info tasks: reads one parameter off the main thread and reports on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * What a screen hears from a task; a screen overrides only what it uses. A failure that the
     * screen does not handle itself ends as a page-less run: onHtmlReady(null), then
     * onTrackInfoReady(empty()).
     */
    public abstract static class Listener {
        public void onPreExecute() {
        }

        public void onCancelled() {
        }

        public void onTrackInfoReady(TrackInfo2 info) {
        }

        public void onHtmlReady(String page) {
        }

        public void onResourceException(int code, Object[] params) {
            onHtmlReady(null);
            onTrackInfoReady(TrackInfo2.empty());
        }

        public void onNonResourceException(Throwable t, Object[] params) {
            onHtmlReady(null);
            onTrackInfoReady(TrackInfo2.empty());
        }
    }

    final Listener listener;
    /**
     * Set on the worker thread in doInBackground and read by fail on the main thread afterwards,
     * so the error callbacks receive the task's arguments.
     */
    Object[] params;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Reads the info for param; runs off the main thread. */
    abstract Object read(P param) throws Exception;

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... params) {
        this.params = params;
        try {
            // With no argument given, read receives null.
            return read(params.length > 0 ? params[0] : null);
        } catch (Exception e) {
            // The exception becomes the result instead of being thrown, so it reaches the main
            // thread, where the listener can be told.
            return e;
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.listener != null) {
            this.listener.onPreExecute();
        }
    }

    @Override
    protected void onCancelled() {
        if (this.listener != null) {
            this.listener.onCancelled();
        }
    }

    /**
     * Tells the listener of a failure: a network fault as its ResourceReader code, anything else
     * as the throwable. Returns the code (ERROR_UNKNOWN for the latter).
     */
    int fail(Throwable t) {
        // IOException is checked last because the others are its subclasses. A
        // FileNotFoundException gives ERROR_LOAD_FAILED, not ERROR_IO_EXCEPTION. A
        // ConnectException, being a SocketException, gives ERROR_COULD_NOT_CONNECT. Any throwable
        // outside IOException keeps ERROR_UNKNOWN.
        int code = ResourceReader.ERROR_UNKNOWN;
        if (t instanceof UnknownHostException) {
            code = ResourceReader.ERROR_UNKNOWN_HOST;
        } else if (t instanceof SocketTimeoutException) {
            code = ResourceReader.ERROR_CONNECTION_TIMED_OUT;
        } else if (t instanceof SocketException) {
            code = ResourceReader.ERROR_COULD_NOT_CONNECT;
        } else if (t instanceof MalformedURLException) {
            code = ResourceReader.ERROR_MISSING_URL;
        } else if (t instanceof FileNotFoundException) {
            code = ResourceReader.ERROR_LOAD_FAILED;
        } else if (t instanceof IOException) {
            code = ResourceReader.ERROR_IO_EXCEPTION;
        }
        if (this.listener != null) {
            if (code == ResourceReader.ERROR_UNKNOWN) {
                this.listener.onNonResourceException(t, this.params);
            } else {
                this.listener.onResourceException(code, this.params);
            }
        }
        return code;
    }

    /** Reads the tags from a retriever whose data source is set. */
    static TrackInfo tags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks, which is how TrackInfo's fields end
        // up null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a tag read: the callback gets the tags (null after a failure); the listener hears
     * of a failure, or else onTrackInfoReady(null), as it gets no stream info for a file.
     */
    void onTags(Object result, InfoCallback callback) {
        // On failure the listener hears only through fail and never gets onTrackInfoReady(null);
        // the callback still runs, with null.
        if (result instanceof Throwable) {
            fail((Throwable) result);
            result = null;
        } else if (this.listener != null) {
            // Reached on success and also when read returned null, so the listener cannot tell
            // those two cases apart here.
            this.listener.onTrackInfoReady(null);
        }
        if (callback != null) {
            callback.onTrackInfo((TrackInfo) result);
        }
    }
}
