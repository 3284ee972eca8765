package com.pelririx.ostspidermansongs;

import android.widget.Toast;

final class Audio206405$19 implements Runnable {
	final Audio206405 outer;

	Audio206405$19(Audio206405 audio) {
		super();
		this.outer = audio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not hidden
		// behind it.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
