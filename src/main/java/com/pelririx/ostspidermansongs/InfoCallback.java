/*
 * Single callback through which tag readers hand back what they found.
 */
package com.pelririx.ostspidermansongs;

/**
 * Receives the tags AssetInfoTask or StreamInfoTask read; info is null when none could be read.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
