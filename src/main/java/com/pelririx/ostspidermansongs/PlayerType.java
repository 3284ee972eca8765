/*
 * One-value enum: the only playback mode is streaming.
 */
package com.pelririx.ostspidermansongs;

/**
 * How the playback service plays: it streams the tracks.
 */
public enum PlayerType {
    STREAM
}
