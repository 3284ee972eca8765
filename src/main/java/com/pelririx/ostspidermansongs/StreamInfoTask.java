/*
 * Reads a local file's or http(s) stream's tags off the main thread with a MediaMetadataRetriever,
 * then reports them through TrackInfoTask.onTags to an InfoCallback or a listener. A checked
 * exception from the retriever reaches onTags as the thrown object and is reported as a failure; a
 * RuntimeException ends as null tags.
 */
package com.pelririx.ostspidermansongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year, title) of a file path or http(s) URL; see TrackInfoTask.onTags.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /**
     * Null when the task was built with a listener; the other constructor leaves the listener
     * null.
     */
    private final InfoCallback callback;

    public StreamInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
        this.callback = null;
    }

    public StreamInfoTask(InfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    Object read(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The prefix also matches https; URLs use the overload that takes a header map, empty
            // here.
            if (uri.startsWith("http")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return tags(retriever);
        } catch (RuntimeException e) {
            // No path, or not media the retriever can read: no tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        onTags(result, this.callback);
    }
}
