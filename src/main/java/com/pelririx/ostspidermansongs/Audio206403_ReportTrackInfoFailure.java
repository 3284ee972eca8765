/*
 * Runnable that ends a failed lookup on an Audio206403 screen without touching the track fields or
 * showingTrackInfo.
 */
package com.pelririx.ostspidermansongs;

import android.widget.Toast;

final class Audio206403_ReportTrackInfoFailure implements Runnable {
    final Audio206403 activity;

    Audio206403_ReportTrackInfoFailure(final Audio206403 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast; no track info dialog follows.
        this.activity.removeDialog(3);
        // The message text comes from the unable_to_get_track_info string resource.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
