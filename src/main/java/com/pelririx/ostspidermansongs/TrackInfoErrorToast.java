/*
 * Closes dialog 3 on the owner, then shows a long toast with the unable_to_get_track_info string.
 */
package com.pelririx.ostspidermansongs;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	
	private final Audio206394 owner;
	
	TrackInfoErrorToast(Audio206394 controller) {
		owner = controller;
	}
	
	@Override
	public final void run() {
		// 3: progress dialog
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
