/*
 * Runnable that shows dialog 2 on an Audio206402 screen using only the item's title and
 * description, with artist, album, year and Shoutcast blanked.
 */
package com.pelririx.ostspidermansongs;

final class Audio206402_ShowBasicTrackInfo implements Runnable {
    final Audio206402        activity;
    final AudioItem	item;

    Audio206402_ShowBasicTrackInfo(Audio206402 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Here it runs before any field is set; the later updateTrackInfoViews call shows the new
        // values.
        activity.prepareInfoDialog();
        activity.trackInfoTitle       = item.title;
        activity.trackInfoArtist      = "";
        activity.trackInfoAlbum       = "";
        activity.trackInfoYear        = "";
        activity.trackInfoShoutcast   = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
