/*
 * InfoCallback for an Audio206402 screen that closes dialog 3 and opens dialog 2 with the item's
 * title and description plus the result's artist, album and year. The fields are reset first and
 * all set before the views are refreshed.
 */
package com.pelririx.ostspidermansongs;

final class Audio206402_TrackInfoCallback implements InfoCallback {
    final Audio206402        activity;

    final AudioItem	item;

    Audio206402_TrackInfoCallback(Audio206402 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle       = item.title;
        // A null info leaves artist, album and year as empty strings.
        if (info != null) {
            activity.trackInfoArtist      = info.artist;
            activity.trackInfoAlbum       = info.album;
            activity.trackInfoYear        = info.year;
        } else {
            activity.trackInfoArtist      = "";
            activity.trackInfoAlbum       = "";
            activity.trackInfoYear        = "";
        }
        // Always cleared here, whether or not info arrived.
        activity.trackInfoShoutcast   = "";
        // The description comes from the item on both paths, just like the title.
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareInfoDialog();
        // Fields are filled and ellipsized before the dialog is shown, so it opens with the new
        // values.
        activity.showDialog(2);
    }
}
