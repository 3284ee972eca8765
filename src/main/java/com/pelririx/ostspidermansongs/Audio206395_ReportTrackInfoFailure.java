/*
 * Runnable that closes dialog 3 on an Audio206395 screen and shows the unable_to_get_track_info
 * toast, leaving every track field as it was.
 */
package com.pelririx.ostspidermansongs;

import android.widget.Toast;

final class Audio206395_ReportTrackInfoFailure implements Runnable {
    final Audio206395 activity;
    
    Audio206395_ReportTrackInfoFailure(final Audio206395 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
