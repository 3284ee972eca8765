/*
 * A mutable record of one cached uri. empty gives state NONE, not available, an empty path and
 * progress 0, and AudioCacheMap holds these records and changes them in place.
 */
package com.pelririx.ostspidermansongs;

/**
 * One record of the audio cache.
 */
public class CacheItem {

    /**
     * Where a cached track stands: its download and its playback.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file was downloaded and is usable. */
    public boolean available;
    public String path = "";
    /** The saved playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
