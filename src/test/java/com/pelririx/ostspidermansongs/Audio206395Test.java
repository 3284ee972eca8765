/*
 * Robolectric tests drive the Audio206395 screen through a ScreenHost built with its playlist
 * manager class and launcher row 2, and check the AudioService that the host exposes. Each test
 * opens the screen and acts through row taps, indicator clicks, menu items or context items built
 * by ScreenHost.item. It then asserts on the service, shared preferences, toasts, started intents
 * or the track-info dialog. The dialog helpers read views only once showingTrackInfo is true, and
 * they close a dialog with its positive button followed by a main-looper idle. The test that
 * serves a station page stops the server in a finally block, so a failed assertion cannot leave
 * the server running.
 */
package com.pelririx.ostspidermansongs;

import static com.pelririx.ostspidermansongs.ScreenHost.await;
import static com.pelririx.ostspidermansongs.ScreenHost.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio206395Test {
    /**
     * Rebuilt in setUp for every test, so no test sees another test's screen, preferences or
     * service state; app and service are kept only as shorthand for the host's own.
     */
    private ScreenHost<Audio206395> host;
    private Application app;
    private AudioService service;

    /** Builds the host; each test opens the screen from the launcher (row 2). */
    @Before
    public void setUp() {
        host = new ScreenHost<>(Audio206395.class, Audio206395_PlaylistManager.class, 2);
        app = host.app;
        service = host.service;
    }

    /** Waits for the track-info dialog and returns the text of one of its views ("" when hidden). */
    private String infoText(Audio206395 screen, int id) throws InterruptedException {
        // The views are read from whatever dialog is latest, so the wait on the screen's flag
        // keeps an older dialog, or none, from supplying the text.
        await(() -> screen.showingTrackInfo);
        return text(ShadowDialog.getLatestDialog().findViewById(id));
    }

    private static String text(View view) {
        // A hidden view yields "" instead of its old text; the asset info check relies on this
        // when it expects an empty shoutcast_text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /**
     * Clicks the positive button of the latest AlertDialog, which in the ringtone test is the
     * dialog that leads to the write-settings request; the idle lets the click's work run before
     * the next step.
     */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tappedRowPlaysAndTheControlsActOnTheService() {
        Audio206395 screen = host.open().get();
        RecyclerView recycler = host.recycler();
        // The launch list holds three tracks, and the first, Opening Titles, is already playing
        // before any tap.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Opening Titles", service.getNowPlayingText());

        // The tap's result is asserted only after runServices, so the checks see the service after
        // the host has run what the tap started.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runServices();
        assertEquals("City Chase", service.getNowPlayingText());
        assertEquals("City Chase", text(screen.findViewById(R.id.track_title)));

        host.click(R.id.pause);
        assertTrue(service.isPaused());
        host.click(R.id.play);
        assertTrue(service.isPlaying());
        // From City Chase, next lands on Final Swing and prev returns to City Chase, which fixes
        // the order Opening Titles, City Chase, Final Swing.
        host.click(R.id.next);
        assertEquals("Final Swing", service.getNowPlayingText());
        host.click(R.id.prev);
        assertEquals("City Chase", service.getNowPlayingText());

        // A seek to 5000 ms sets the service position to exactly 5000, and the label shows it as
        // minutes and two-digit seconds: 0:05.
        host.seek(5000);
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", text(screen.findViewById(R.id.time_current)));
        // Opening the screen again leaves the playing track alone.
        host.reopen();
        assertEquals("City Chase", service.getNowPlayingText());
    }

    @Test
    public void shuffleRepeatAndShareFromTheIndicatorsAndMenus() {
        Audio206395 screen = host.open().get();
        SharedPreferences prefs = host.prefs();

        // One click on each indicator: shuffle is stored as SHUFFLE under PLAYLIST_MODE, and
        // repeat goes to ONE_TRACK on the service, each with its own toast.
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // Menu choices are passed straight to onOptionsItemSelected; repeat-all reaches both the
        // REPEAT_MODE preference and the service, while shuffle-off is checked only as SEQUENTIAL
        // in preferences.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // Action and text are joined so one assert checks both: ACTION_SEND plus a share text
        // built from the playing track.
        assertEquals(Intent.ACTION_SEND + " Listening to Opening Titles", sent.getAction() + " " + sent.getStringExtra(Intent.EXTRA_TEXT));

        // Context group 4 shares the row named by the second argument, here row 2, Final Swing,
        // and not the playing track.
        screen.onContextItemSelected(item(4, 2));
        assertEquals("Listening to Final Swing", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void assetTrackInfoAndRotationKeepsTheState() throws Exception {
        ActivityController<Audio206395> controller = host.open();
        Audio206395 screen = controller.get();
        // Group 6 asks for track info; row 1 is the asset City Chase, so its description shows and
        // the hidden stream text reads "".
        screen.onContextItemSelected(item(6, 1));
        assertEquals("City Chase", infoText(screen, R.id.title_text));
        assertEquals("Music for the chase across the city", infoText(screen, R.id.description_text));
        assertEquals("", infoText(screen, R.id.shoutcast_text));

        // The rebuilt activity shows the info dialog for City Chase again, and playback stays on
        // Opening Titles, so asking for info never changed the playing track.
        Audio206395 rotated = controller.recreate().get();
        host.runServices();
        assertEquals("City Chase", infoText(rotated, R.id.title_text));
        assertTrue(service.isPlaying() && "Opening Titles".equals(service.getNowPlayingText()));
    }

    @Test
    public void liveTrackInfoAndAnUnreachableStream() throws Exception {
        Audio206395 screen = host.open().get();
        // Both URLs carry the ;stream suffix; the closed URL is the unreachable one, and the live
        // page holds numbers and then the song title.
        String live = host.serve(() -> "<body>12,1,40,100,9,128,Hero Theme</body>") + ";stream";
        String dead = ScreenHost.closedUrl() + ";stream";
        try {
            host.loadPlaylist(new Playlist.PlaylistBuilder("Audio206395/playlist_671527_645423_206395", "Live")
                    .addTracks(new String[] {live, dead}, new String[] {"Radio", "Gone"}, new String[] {"", ""},
                            new String[] {"stream", "stream"}).build());

            screen.onContextItemSelected(item(6, 0));
            assertTrue(infoText(screen, R.id.title_text).endsWith("Hero Theme"));
            // Thirty-one characters cover "Online" and its newline (7) plus "Listeners: 12 (9
            // unique)" (24); 12 and 9 are the first and fifth served numbers, and the rest of the
            // stats is left unchecked.
            assertEquals("Online\nListeners: 12 (9 unique)", infoText(screen, R.id.shoutcast_text).substring(0, 31));
            closeInfo();
            // Robolectric prepares a managed dialog only when it creates it, so the texts are read
            // from the fields that onPrepareDialog shows.
            screen.onContextItemSelected(item(6, 1));
            // The result is dropped because the call only waits for the dialog; for the
            // unreachable row the title is the item title Gone, the stream text is empty and
            // lastBadHtml keeps the failing URL.
            infoText(screen, R.id.title_text);
            assertEquals("Gone", screen.trackInfoTitle);
            assertEquals("", screen.trackInfoShoutcast);
            assertEquals(dead, screen.lastBadHtml);
        } finally {
            host.stopServer();
        }
    }

    @Test
    public void ringtoneAfterWriteSettingsAndStorageAreGranted() {
        Audio206395 screen = host.open().get();
        // Storage is granted but write-settings is refused, so group 1 on row 2 first leads to a
        // request for the system write-settings screen instead of a ringtone.
        host.mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.allowWriteSettings(false);
        screen.onContextItemSelected(item(1, 2));
        closeInfo();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        host.allowWriteSettings(true);
        // Write-settings is granted before RESULT_OK is returned for that same request; the last
        // SetRingtoneService intent is then run by hand, and the default ringtone URI must be set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.runServices();
        ScreenHost.runRingtone(host.last(SetRingtoneService.class));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void playlistManagerExpandsThenLoadsIntoTheScreen() {
        Audio206395 screen = host.open().get();
        // The adapter is taken once, before the refresh, so the same adapter object is compared
        // after each manager run.
        PlaylistAdapter rows = (PlaylistAdapter) host.recycler().getAdapter();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.runServices();
        host.runManager(host.last(Audio206395_PlaylistManager.class));
        host.runServices();
        Playlist expanded = Audio206395_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audio206395_PlaylistManager.getStatus(app));
        // Row 2 is the very item object of the manager's current playlist, not an equal copy.
        assertSame(expanded.getItem(2), rows.getItem(2));

        host.runManager(host.managerIntent("LOAD"));
        host.runServices();
        Playlist loaded = Audio206395_PlaylistManager.getCurrentPlaylist();
        // LOAD publishes a new playlist object, and the adapter again holds its items, so the
        // screen takes each playlist the manager hands over; the folder string ties the playlist
        // to this screen.
        assertTrue(loaded != expanded);
        assertSame(loaded.getItem(2), rows.getItem(2));
        assertEquals("Audio206395/playlist_671527_645423_206395", loaded.folder);
    }
}
