/*
 * Receives the track info looked up for one item and shows it in the activity's info dialog. Title
 * and description come from the item, and artist, album and year come from the result.
 */
package com.pelririx.ostspidermansongs;

final class Audio206408_TrackInfoCallback implements InfoCallback
{
    final Audio206408 audio;
    final AudioItem item;

    Audio206408_TrackInfoCallback(final Audio206408 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result)
    {
        // Dialog 3 is removed first so it is not left open under dialog 2.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // The title always comes from the item, never from the result.
        audio.trackInfoTitle = this.item.title;

        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with just the title and description.
        if (result != null)
        {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The shoutcast field is always blank on this path, whatever the result holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // The fields must be filled before updateTrackInfoViews and prepareInfoDialog, which read them.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareInfoDialog();
        audio.showDialog(2);
    }
}
