/*
 * Fills the activity's track-info fields from one item and opens the info dialog; it keeps only
 * the activity and item it was built with, so it can be posted and run later.
 */
package com.pelririx.ostspidermansongs;

final class Audio206408_ShowBasicTrackInfo implements Runnable
{
    /**
     * Both fields are set once in the constructor, so every run shows the same item.
     */
    final Audio206408 audio;
    final AudioItem item;

    Audio206408_ShowBasicTrackInfo(final Audio206408 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the dialog with only the item's title and description. Artist, album, year and the
        // shoutcast field are blanked.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
