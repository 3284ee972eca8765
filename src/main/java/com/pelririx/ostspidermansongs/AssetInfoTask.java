/*
 * Reads tags through TrackInfoTask: read() points a MediaMetadataRetriever at the asset's byte
 * range and collects tags with the inherited tags(). onPostExecute then hands the result to onTags
 * with the kept callback. One constructor passes a Listener to the superclass; the other keeps an
 * InfoCallback here.
 */
package com.pelririx.ostspidermansongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's tags (artist, album, year, title) and closes its descriptor; see TrackInfoTask.onTags.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final InfoCallback callback;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
        // With this constructor the kept callback is null, so onPostExecute passes null to onTags.
        this.callback = null;
    }

    public AssetInfoTask(InfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    @Override
    Object read(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length matter because an asset descriptor can cover only part of a
            // larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return tags(retriever);
        } catch (RuntimeException e) {
            // Not media the retriever can read: no tags.
            return null;
        } finally {
            release(retriever);
            if (fd != null) {
                fd.close();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        onTags(result, this.callback);
    }
}
