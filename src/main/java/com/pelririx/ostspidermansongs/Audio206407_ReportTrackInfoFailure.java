/*
 * Runnable bound to one Audio206407 screen; run() leaves the track fields and showingTrackInfo as
 * they were.
 */
package com.pelririx.ostspidermansongs;

import android.widget.Toast;

final class Audio206407_ReportTrackInfoFailure implements Runnable {
    final Audio206407 audio;

    Audio206407_ReportTrackInfoFailure(Audio206407 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a toast only; the track info dialog is not opened.
        audio.removeDialog(3);
        // The activity serves as the toast's Context, and the message comes from
        // unable_to_get_track_info.
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
