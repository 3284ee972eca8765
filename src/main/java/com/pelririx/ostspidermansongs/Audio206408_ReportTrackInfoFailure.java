/*
 * Runnable bound to an Audio206408 screen that reports a failed track-info lookup; it changes no
 * track fields.
 */
package com.pelririx.ostspidermansongs;

import android.widget.Toast;

final class Audio206408_ReportTrackInfoFailure implements Runnable
{
    final Audio206408 audio;

    Audio206408_ReportTrackInfoFailure(final Audio206408 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast instead of the info dialog.
        audio.removeDialog(3);
        // The long toast shows the unable_to_get_track_info string.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
