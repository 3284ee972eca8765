/*
 * Runnable for an Audio206402 screen whose run() changes no track fields and does not set
 * showingTrackInfo.
 */
package com.pelririx.ostspidermansongs;

import android.widget.Toast;

/** Dismisses the dialog and reports that the track info could not be fetched. */
final class Audio206402_ReportTrackInfoFailure implements Runnable {
    final Audio206402        activity;

    Audio206402_ReportTrackInfoFailure(Audio206402 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The toast uses the activity as its Context and shows for the long duration.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
