/*
 * Checks the Audio206405 screen under Robolectric through ScreenHost, which opens it from launcher
 * row 7 and runs the playlist manager and the ringtone service as well as playing AudioService.
 * Tests act through clicks, menu items and the screen's group-id constants for context items. They
 * read results from the service, preferences, toasts, dialogs and the screen's public track-info
 * fields. Live-stream info is served from the host's local server, which a finally block always
 * stops. Expected multi-line texts are built with the platform line separator.
 */
package com.pelririx.ostspidermansongs;

import static com.pelririx.ostspidermansongs.ScreenHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio206405Test {
    /**
     * Track-info strings are compared with this separator, so the checks follow the platform's
     * line break.
     */
    private static final String NL = System.getProperty("line.separator");
    private ScreenHost<Audio206405> host;
    private Application app;
    private AudioService service;
    private Audio206405 screen;

    /** Opens the screen from its launcher row and plays the host's part for the services. */
    @Before
    public void setUp() {
        // Arguments are the screen, its manager and launcher row 7.
        host = new ScreenHost<>(Audio206405.class, Audio206405_PlaylistManager.class, 7);
        // With the manager run in place, refresh and LOAD take effect during runServices.
        host.runsManager = true;
        // Ringtone intents run at once, so contextMenuSetsTheRingtone can read the result straight
        // away.
        host.runsRingtones = true;
        app = host.app;
        service = host.service;
        screen = host.open().get();
    }

    @Test
    public void listsItsTracksPlaysTheFirstAndATappedOne() {
        RecyclerView list = host.recycler();
        // Three asset tracks; the first starts when the screen opens.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("City Lights", service.getNowPlayingText());
        // The click queues a play intent that only runServices carries out.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runServices();
        assertTrue(service.isPlaying());
        assertEquals("Rooftop Run", host.text(R.id.track_title));
        // Opening the screen again leaves the playing track alone.
        host.reopen();
        assertEquals("Rooftop Run", service.getNowPlayingText());
    }

    @Test
    public void controlsAndSeekBarActOnTheService() {
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        host.click(R.id.play);
        assertTrue(service.isPlaying());
        host.click(R.id.next);
        assertEquals("Rooftop Run", service.getNowPlayingText());
        host.click(R.id.prev);
        assertEquals("City Lights", service.getNowPlayingText());
        // 30000 ms into the track; the service reports the same position back.
        host.seek(30000);
        assertEquals(30000, service.getPosition());
        // Stop is reached from the options menu, not from a button.
        host.menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreToastedAndKept() {
        SharedPreferences prefs = host.prefs();
        // The mode is saved under its enum name and a toast confirms it.
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        host.click(R.id.indicator_repeat);
        // Compared against the string resource, so the check holds for any text the resource
        // holds.
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Menu items set shuffle and repeat outright, whatever the indicator state.
        host.menu(R.id.shuffle_mode_off);
        host.menu(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        host.menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheNowPlayingTrackAndAChosenOne() {
        host.menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to City Lights", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Position 2 is the third track; the share text names that row, not the one playing.
        host.context(Audio206405.SHARE_GROUP_ID, 2);
        assertEquals("Listening to Quiet Ending", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void assetTrackInfoShowsAndOutlivesRotation() throws Exception {
        // Position 1 is the second asset track, so the dialog shows its stored title.
        host.context(Audio206405.METADATA_GROUP_ID, 1);
        await(() -> screen.showingTrackInfo);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Rooftop Run", title.getText().toString());
        // Replaces the activity; the screen field must be fetched again.
        host.controller.recreate();
        screen = host.screen();
        host.runServices();
        // The flag and the title come through the recreate, and the dialog is shown again.
        assertTrue(screen.showingTrackInfo);
        assertEquals("Rooftop Run", screen.trackInfoTitle);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, host.recycler().getAdapter().getItemCount());
        // Asking for info did not change what plays.
        assertEquals("City Lights", service.getNowPlayingText());
    }

    @Test
    public void liveStreamInfoComesFromItsStatusPageAndFailuresAreRemembered() throws Exception {
        // The served page's fields 12 and 9 come back as "Listeners: 12 (9 unique)" in the status
        // text.
        String live = host.serve(() -> "<html><body>12,1,40,100,9,128,Live Song</body></html>") + ";stream";
        String dead = ScreenHost.closedUrl() + ";stream";
        // The screen takes a new list as the manager hands it over: in its slot, then a broadcast.
        host.loadPlaylist(new Playlist.PlaylistBuilder("Audio206405/playlist_671527_645423_206405", "Radio")
                .addTracks(new String[] {live, dead}, new String[] {"On Air", "Off Air"}, new String[] {"", ""}, new String[] {"stream", "stream"}).build());
        // Lets the screen take the new list before context positions refer to it.
        host.runServices();
        try {
            host.context(Audio206405.METADATA_GROUP_ID, 0);
            await(() -> screen.showingTrackInfo);
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server up.
            host.stopServer();
        }
        // The title is the item title, a blank line, then the song from the page.
        assertEquals("On Air" + NL + NL + "Live Song", screen.trackInfoTitle);
        // The actual text is the failure message, so a mismatch shows what came back.
        assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.startsWith("Online" + NL + "Listeners: 12 (9 unique)"));
        host.context(Audio206405.METADATA_GROUP_ID, 1);
        // The flag is still true from the first request, so the test waits for the title to change
        // instead.
        await(() -> "Off Air".equals(screen.trackInfoTitle));
        assertEquals("", screen.trackInfoShoutcast);
        // The failing URL is kept as lastStatusHtml.
        assertEquals(dead, screen.lastStatusHtml);
    }

    @Test
    public void progressDialogWithoutAnItemClosesWithAToast() {
        // Opening progress dialog 3 with no track chosen makes the screen drop it and show a
        // toast.
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen).getDialogById(3)); // the host's removeDialog forgets the dialog
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSetsTheRingtone() {
        // Setting the ringtone here needs WRITE_SETTINGS as well as storage.
        host.mountStorage(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.context(Audio206405.SET_RINGTONE_GROUP_ID, 1);
        // Reads the title of the default ringtone's media row; position 1 gave the second track.
        Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
                new String[] {MediaStore.MediaColumns.TITLE}, null, null, null);
        row.moveToFirst();
        assertEquals("Rooftop Run", row.getString(0));
    }

    @Test
    public void managerExpandsThenLoadsTheListForTheScreen() {
        // Refresh expands the list through the manager, and the same instance reaches the service.
        host.menu(R.id.refresh);
        Playlist expanded = Audio206405_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertSame(expanded, service.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio206405_PlaylistManager.getStatus(screen));
        // LOAD is sent without a max-age extra here.
        screen.startService(host.managerIntent("LOAD"));
        host.runServices();
        Playlist loaded = Audio206405_PlaylistManager.getCurrentPlaylist();
        // Loading gives a new object, which the service then takes.
        assertNotSame(expanded, loaded);
        assertSame(loaded, service.getPlaylist());
        assertEquals("Quiet Ending", loaded.getItem(2).title);
    }
}
