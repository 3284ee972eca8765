/*
 * Runnable for an Audio206405 screen that reports a failed track-info lookup. It closes dialog 3
 * and leaves the track fields and showingTrackInfo untouched.
 */
package com.pelririx.ostspidermansongs;

import android.widget.Toast;

final class Audio206405_ReportTrackInfoFailure implements Runnable {
	final Audio206405 outer;

	Audio206405_ReportTrackInfoFailure(Audio206405 audio) {
		super();
		this.outer = audio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Dialog 3 is removed first so the toast is not hidden behind it.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
