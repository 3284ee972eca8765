/*
 * The contract cache users code against, keyed by uri string, which AudioCacheMap implements.
 * Setters create a record when needed, and getters answer for an unknown uri with an empty record.
 * setStatus and setProgressStatus report to the single listener set by setListener.
 */
package com.pelririx.ostspidermansongs;

/**
 * The audio cache's records, one per uri: state, availability, local path and saved position.
 */
public interface CacheLoadTask {

    /**
     * Told of every status change of a record.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    String getDirectory();

    CacheItem getItem(String uri);

    boolean contains(String uri);

    boolean isCached(String uri);

    void setAvailable(String uri, boolean available);

    void setProgress(String uri, int progress);

    CacheItem.CacheState getStatus(String uri);

    void setStatus(String uri, CacheItem.CacheState status);

    void setProgressStatus(String uri, int progress, CacheItem.CacheState status);

    void setPath(String uri, String path);

    String getPath(String uri);

    String getFileName(String uri);

    String createPath(String uri);

    void setListener(StatusListener listener);
}
