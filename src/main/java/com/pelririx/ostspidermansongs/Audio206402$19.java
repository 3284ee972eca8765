package com.pelririx.ostspidermansongs;

import android.widget.Toast;

/** Dismisses the dialog and reports that the track info could not be fetched. */
final class Audio206402$19 implements Runnable {
    final Audio206402        this$0;

    Audio206402$19(Audio206402 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
