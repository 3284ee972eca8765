/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.pelririx.ostspidermansongs;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    
    final Audio206397 activity;
    
    ShowTrackInfoErrorRunnable(Audio206397 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
