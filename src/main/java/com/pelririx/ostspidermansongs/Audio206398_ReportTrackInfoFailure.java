/*
 * Runnable bound to an Audio206398 screen that reports a failed track-info lookup with a long
 * toast.
 */
package com.pelririx.ostspidermansongs;

import android.widget.Toast;

final class Audio206398_ReportTrackInfoFailure
  implements Runnable {

final Audio206398 owner;

Audio206398_ReportTrackInfoFailure(Audio206398 owner) {
  this.owner = owner;
}

@Override
public final void run() {
  // Dialog 3 is removed before the toast. No track info fields are changed.
  owner.removeDialog(3);
  // The message comes from the unable_to_get_track_info string resource.
  Toast.makeText(owner, R.string.unable_to_get_track_info,
    Toast.LENGTH_LONG).show();
}

}
