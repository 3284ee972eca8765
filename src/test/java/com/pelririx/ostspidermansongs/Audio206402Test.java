/*
 * Robolectric tests cover the Audio206402 screen, which setUp opens from launcher row 5. Each test
 * drives it through direct calls to onOptionsItemSelected and onContextItemSelected, plus the
 * ScreenHost helpers click, seek and reopen. Expected toasts and share texts come from the
 * screen's own string resources, not from literals. The trackInfo helper closes any open
 * AlertDialog, drops the managed info dialog, asks for info and returns the title shown, so each
 * request builds a fresh dialog. The manager test pulls each started service intent in order,
 * checks its action against the PM prefix, runs it and idles the main looper.
 */
package com.pelririx.ostspidermansongs;

import static com.pelririx.ostspidermansongs.ScreenHost.item;
import static com.pelririx.ostspidermansongs.ScreenHost.text;
import static com.pelririx.ostspidermansongs.ScreenHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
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
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio206402Test {
    /**
     * Prefix of the manager's action names, checked by runManager on each intent it pulls.
     */
    private static final String PM = "com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.";
    private ScreenHost<Audio206402> host;
    private AudioService service;
    private Audio206402 screen;

    /** Opens the screen from the launcher (row 5), as a user does, and plays the host's part for the service. */
    @Before
    public void setUp() {
        host = new ScreenHost<>(Audio206402.class, Audio206402_PlaylistManager.class, 5);
        service = host.service;
        screen = host.open().get();
    }

    /** Asks for track info on row i from its context menu and waits for the info dialog's title. */
    private String trackInfo(int i) throws InterruptedException {
        // The previous dialog is closed with its positive button, and the looper is idled first,
        // so the dialog checked below belongs to this request.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Robolectric prepares a managed dialog only when it creates it, so the closed one is dropped.
        screen.removeDialog(2);
        screen.onContextItemSelected(item(6, i));
        waitFor(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was only created is not enough; it must be showing when its title is read.
        assertTrue(dialog.isShowing());
        return text(dialog, R.id.title_text);
    }

    @Test
    public void opensListsAndTheTappedRowPlays() {
        RecyclerView recycler = host.recycler();
        // Two tracks, Opening Titles and Night Patrol; the first is playing right after setUp.
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Opening Titles", service.getNowPlayingText());
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runServices();
        assertTrue(service.isPlaying());
        assertEquals("Night Patrol", host.text(R.id.track_title));
        // Opening the screen again leaves the playing track alone.
        host.reopen();
        assertEquals("Night Patrol", service.getNowPlayingText());
    }

    @Test
    public void controlsActOnTheService() {
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        host.click(R.id.play);
        assertTrue(service.isPlaying());
        host.click(R.id.next);
        assertEquals("Night Patrol", service.getNowPlayingText());
        host.click(R.id.prev);
        assertEquals("Opening Titles", host.text(R.id.track_title));
        // The seek bar's maximum on Opening Titles is 60000, so the 30000 seek lands in its middle
        // and the label reads 0:30.
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        host.seek(30000);
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        SharedPreferences prefs = host.prefs();
        host.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // Shuffle is checked on the service here as well as in preferences.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        host.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesNowPlayingFromMenuAndARowFromItsContextMenu() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // listening_to is formatted with the track title; group 4 on row 1 then shares Night
        // Patrol.
        assertEquals(screen.getString(R.string.listening_to, "Opening Titles"), host.shared());
        screen.onContextItemSelected(item(4, 1));
        assertEquals(screen.getString(R.string.listening_to, "Night Patrol"), host.shared());
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStreamAndAFailedStreamPageIsNotFetchedAgain() throws Exception {
        assertEquals("Opening Titles", trackInfo(0));
        AtomicInteger asked = new AtomicInteger();
        // The counter makes the page answer once with stats and afterwards with Not found. The
        // first live request gets the stats (asked 1) and shows Radio, a blank line and Band -
        // Song. After that, only Radio shows. Three requests make just two fetches, so once the
        // page failed it is not fetched again, as asked == 2 confirms.
        String url = host.serve(() -> asked.incrementAndGet() == 1 ? "<body>12,1,40,100,9,128,Band - Song</body>" : "Not found")
                + ";stream";
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio206402/playlist_671527_645423_206402", "Live");
            // The app hands a playlist to the screen through its manager's slot and broadcast.
            host.loadPlaylist(builder.addTracks(new String[] {url},
                    new String[] {"Radio"}, new String[] {"A live station"}, new String[] {"stream"}).build());

            assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Band - Song", trackInfo(0));
            String stats = text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text);
            // Only the bitrate line is checked, formatted from the served 128.
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
            assertEquals("Radio", trackInfo(0));
            assertEquals("Radio", trackInfo(0));
            assertEquals(2, asked.get());
        } finally {
            host.stopServer();
        }
    }

    @Test
    public void contextMenuSetsTheRingtone() {
        host.mountStorage(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 1 on row 1 starts SetRingtoneService; the test takes that intent from the queue
        // and runs it by hand.
        screen.onContextItemSelected(item(1, 1));
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        ScreenHost.runRingtone(intent);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Runs the next intent the screen started on its playlist manager. */
    private void runManager(String action) {
        // getNextStartedService hands out started intents in order, so the asserted action also
        // checks that sequence.
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(PM + "action." + action, intent.getAction());
        host.runManager(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void managerExpandsSavesAndLoadsThePlaylistForTheScreen() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runManager("EXPAND");
        Playlist expanded = Audio206402_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertSame(expanded, service.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio206402_PlaylistManager.getStatus(host.app));

        // The LOAD intent is started here so it is next in the queue for runManager.
        host.app.startService(host.managerIntent("LOAD"));
        runManager("LOAD");
        Playlist loaded = service.getPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals("Night Patrol", loaded.getItem(1).title);
        // After taking the loaded list, the screen started a SAVE, which is next in the queue;
        // running it leaves the status SAVED.
        runManager("SAVE");
        assertEquals(PlaylistStatus.SAVED, Audio206402_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void rotationKeepsTheTrackAndDoesNotRestartIt() {
        // next moves to Night Patrol; after recreate the field is refreshed from host.screen(),
        // and the track keeps playing without a restart.
        host.click(R.id.next);
        host.controller.recreate();
        screen = host.screen();
        host.runServices();
        assertEquals("Night Patrol", host.text(R.id.track_title));
        assertEquals("Night Patrol", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
