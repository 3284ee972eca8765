/*
 * Runnable that shows an Audio206407 item's own title and description in dialog 2 when no lookup
 * data exists.
 */
package com.pelririx.ostspidermansongs;

final class Audio206407_ShowBasicTrackInfo implements Runnable {
    final Audio206407 audio;
    final AudioItem item;
    Audio206407_ShowBasicTrackInfo(Audio206407 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The same steps as the lookup callback, but with no lookup, so every remote field is
        // blank.
        audio.removeDialog(3);
        // The fields are reset before any is set, so nothing from an earlier track survives.
        audio.resetTrackInfo();
        audio.prepareInfoDialog();
        // Here the dialog is refreshed before the fields are set; the later updateTrackInfoViews
        // call shows the new values.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The flag is set after the views hold the new values and before dialog 2 is shown.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
