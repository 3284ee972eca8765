/*
 * Settings lookup that always answers STREAM, whatever the context.
 */
package com.pelririx.ostspidermansongs;

import android.content.Context;

/**
 * Playback settings of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
