/*
 * Runnable bound to one Audio198005 screen; run() changes no track fields and does not set
 * showingTrackInfo.
 */
package com.pelririx.ostspidermansongs;

import android.widget.Toast;

final class Audio198005_ReportTrackInfoFailure implements Runnable {
    final Audio198005 activity;
    
    Audio198005_ReportTrackInfoFailure(final Audio198005 activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        // Closes dialog 3 and shows a toast instead of opening the info dialog.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
