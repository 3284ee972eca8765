/*
 * InfoCallback that fills an Audio206407 screen's track fields from the stored item and a lookup
 * result. It then refreshes the views, sets showingTrackInfo and opens dialog 2.
 */
package com.pelririx.ostspidermansongs;

final class Audio206407_TrackInfoCallback implements InfoCallback {
    final Audio206407 audio;
    final AudioItem item;
    Audio206407_TrackInfoCallback(Audio206407 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // The title is set from the item on both paths.
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from a previous track never show.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }else {
            // Not found: leave the
            // remote fields empty.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank here. The description always comes from the item,
        // not from the lookup.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // This is called only once all six fields hold their final values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Here it follows the view update, while the basic-info runnable calls it before setting
        // the fields.
        audio.prepareInfoDialog();
        audio.showDialog(2);
    }
}
