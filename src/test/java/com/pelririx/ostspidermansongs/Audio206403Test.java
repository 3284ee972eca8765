/*
 * Checks the Audio206403 screen under Robolectric by driving it through ScreenHost, which opens it
 * from launcher row 6, stands in for AudioService and also runs the screen's playlist manager.
 * Each test acts as a user would: it clicks a view, picks a menu or context item, or runs pending
 * service intents with runServices. It then checks what that produced in AudioService, shared
 * preferences, toasts, started activities or dialogs. Track-info tests must pair awaitInfoDialog
 * with closeInfo, so that dialog id 2 and the showingTrackInfo flag start clean for the next
 * request. Tests that serve a live status page from the host's local server stop it in a finally
 * block.
 */
package com.pelririx.ostspidermansongs;

import static com.pelririx.ostspidermansongs.ScreenHost.EXTRA;
import static com.pelririx.ostspidermansongs.ScreenHost.await;
import static com.pelririx.ostspidermansongs.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio206403Test {
    /**
     * Typed by the screen class, so open().get() and screen() hand back an Audio206403 without a
     * cast.
     */
    private ScreenHost<Audio206403> host;
    /**
     * The host's AudioService; most tests read playback state here rather than from the screen's
     * views.
     */
    private AudioService service;
    private Audio206403 screen;

    /** Opens the screen from the launcher (row 6); the host runs its playlist manager too. */
    @Before
    public void setUp() {
        // Arguments are the screen class, its manager class and the launcher row it is opened
        // from.
        host = new ScreenHost<>(Audio206403.class, Audio206403_PlaylistManager.class, 6);
        // Makes runServices run the manager's EXPAND and LOAD intents too;
        // managerExpandsThenLoadsAndTheScreenTakesEach depends on this to see SAVED and a new
        // list.
        host.runsManager = true;
        service = host.service;
        screen = host.open().get();
    }

    /** Waits for the track-info task to end in the info dialog (id 2). */
    private Dialog awaitInfoDialog() throws InterruptedException {
        // The fetch runs off the main thread, so the test blocks until the screen's own flag
        // reports the info dialog.
        await(() -> screen.showingTrackInfo);
        // Runs what the task posted to the main thread, so the latest dialog is the info dialog.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the info dialog with its button; Robolectric prepares a managed dialog only when it creates it. */
    private void closeInfo(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the button's handler finish before the flag is checked.
        ShadowLooper.idleMainLooper();
        // The positive button clears the flag; the next awaitInfoDialog would return at once if it
        // stayed true.
        assertFalse(screen.showingTrackInfo);
        // Dropping dialog 2 makes the next request build a new dialog, so it shows the next
        // track's texts and not this one's.
        screen.removeDialog(2);
    }

    @Test
    public void opensListsPlaysTheFirstAndATappedTrack() {
        // The asset playlist has three tracks, and opening the screen starts the first.
        assertEquals(3, host.recycler().getAdapter().getItemCount());
        assertEquals("Swing Through the City", service.getNowPlayingText());
        // Position 1 is the second track; the click only queues a service intent, which
        // runServices then carries out.
        host.recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runServices();
        assertTrue(service.isPlaying());
        assertEquals("Rooftop Chase", service.getNowPlayingText());
        assertEquals("Rooftop Chase", host.text(R.id.track_title));
        // Opening the screen again leaves the playing track alone.
        host.reopen();
        assertEquals("Rooftop Chase", service.getNowPlayingText());
    }

    @Test
    public void controlsActOnTheService() {
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        host.click(R.id.play);
        assertTrue(service.isPlaying());
        host.click(R.id.next);
        assertEquals("Rooftop Chase", service.getNowPlayingText());
        host.click(R.id.prev);
        assertEquals("Swing Through the City", service.getNowPlayingText());
        // The seek bar's range is the track length in milliseconds; seeking to 30000 ms shows as
        // 0:30 in minutes and seconds.
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        host.seek(30000);
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreToldAndSaved() {
        SharedPreferences prefs = host.prefs();
        // Each indicator click shows a toast and stores the mode under its enum name, here
        // PLAYLIST_MODE = SHUFFLE.
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Menu items set a mode outright instead of stepping through the indicator's cycle.
        host.menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        host.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        host.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrackPlayingAndATrackFromItsMenu() {
        // The share text is "Listening to " followed by the now-playing title.
        host.menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Swing Through the City", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Context group 4 shares the row chosen (position 2 is the third track), not the one
        // playing.
        host.context(4, 2);
        assertEquals("Listening to Quiet Night", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetThenOfLiveStreamsUpAndDown() throws Exception {
        // Context group 6 asks for track info; position 1 is an asset, so its title and
        // description come from the list.
        host.context(6, 1);
        Dialog dialog = awaitInfoDialog();
        assertEquals("Rooftop Chase", text(dialog, R.id.title_text));
        assertEquals("Fast music for a chase", text(dialog, R.id.description_text));
        closeInfo(dialog);

        // The page's fields 12 and 9 reach the status line as "Listeners: 12 (9 unique)", and its
        // last field is added to the title.
        String up = host.serve(() -> "<html><body>12,1,40,100,9,128,Live Song</body></html>") + ";stream";
        try {
            host.loadPlaylist(new Playlist.PlaylistBuilder("Audio206403/playlist_671527_645423_206403", "Live")
                    .addTracks(new String[] {up, "http://127.0.0.1:1/;stream"}, new String[] {"Radio", "Gone"},
                            new String[] {"On air", "Off air"}, new String[] {"stream", "stream"}).build());
            // Lets the screen take the new list, so the context positions that follow refer to the
            // two streams.
            host.runServices();
            host.context(6, 0);
            dialog = awaitInfoDialog();
            assertTrue(text(dialog, R.id.title_text).endsWith("Live Song"));
            assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online\nListeners: 12 (9 unique)"));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running into
            // later tests.
            host.stopServer();
        }
        closeInfo(dialog);
        // The second stream shows its item alone: its own title, with the status view hidden.
        host.context(6, 1);
        dialog = awaitInfoDialog();
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void alarmSoundFromTheContextMenu() {
        // Gives the ringtone service the storage and permission it needs to write the sound.
        host.mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3, position 2 asks for an alarm sound; the intent lands in host.others and does
        // not run by itself.
        host.context(3, 2);
        Intent other = host.others.get(host.others.size() - 1);
        assertEquals(4, other.getIntExtra("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_TYPE", 0));
        ScreenHost.runRingtone(other);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void managerExpandsThenLoadsAndTheScreenTakesEach() {
        // Refresh sends EXPAND to the manager, which writes Audio206403_playlist.json and marks
        // the status SAVED.
        host.menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio206403_PlaylistManager.getStatus(host.app));
        Playlist expanded = service.getPlaylist();
        // The manager and the service hold the same instance, so the screen passes the object on
        // and does not copy it.
        assertSame(Audio206403_PlaylistManager.getCurrentPlaylist(), expanded);
        assertEquals(3, expanded.size());
        assertTrue(host.app.getFileStreamPath("Audio206403_playlist.json").exists());

        // A 86400000 ms (24 h) max age lets the file just written count as fresh for LOAD.
        host.app.startService(host.managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        host.runServices();
        Playlist loaded = Audio206403_PlaylistManager.getCurrentPlaylist();
        // LOAD builds a new object, even though its contents match the expanded list.
        assertTrue(loaded != expanded);
        assertSame(loaded, service.getPlaylist());
        // The adapter shows the loaded list's own items, not copies.
        assertSame(loaded.getItem(2), ((PlaylistAdapter) host.recycler().getAdapter()).getItem(2));
        assertEquals(PlaylistStatus.SAVED, Audio206403_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void rotationKeepsPlaybackAndTheInfoDialog() throws Exception {
        // Moves to the second track so that the playing track and the info dialog both show
        // Rooftop Chase.
        host.click(R.id.next);
        host.context(6, 1);
        awaitInfoDialog();
        // recreate replaces the activity, so the screen field has to be fetched again.
        host.controller.recreate();
        screen = host.screen();
        // Runs whatever the new screen sent to the service while it was created.
        host.runServices();
        assertEquals("Rooftop Chase", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // The flag comes through the recreate, and showDialog(2) relies on it.
        assertTrue(screen.showingTrackInfo);
        // Android shows a managed dialog again itself; Robolectric keeps them apart, so the test does.
        screen.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog belongs to the new activity, not the destroyed one.
        assertSame(screen, dialog.getOwnerActivity());
        assertEquals("Rooftop Chase", text(dialog, R.id.title_text));
        assertEquals(3, host.recycler().getAdapter().getItemCount());
    }
}
