/*
 * Checks the Audio206408 screen under Robolectric with a ScreenHost that opens it from launcher
 * row 9 and plays only AudioService. Manager and ringtone intents collect in started, and tests
 * run them by hand. Track info is awaited through the screen's trackInfoTask ending rather than
 * its flag, because a failed fetch leaves the flag false. The live-stream test serves whatever the
 * page field holds at each request, so one server can give a good page, then a bad one, and is
 * stopped in finally.
 */
package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio206408Test {
    /**
     * Prefix of the manager's intent actions; "action.SAVE" is added to it when checking.
     */
    private static final String PM = "com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.";
    private ScreenHost<Audio206408> host;
    private AudioService service;
    private Audio206408 screen;
    /** Started services other than AudioService, in order. */
    private List<Intent> started;
    /**
     * Read on the server's thread at each request and written by the test between requests;
     * volatile makes each new page visible to the server.
     */
    private volatile String page;

    /** Opens the screen from the launcher (row 9) and plays the host's part for AudioService. */
    @Before
    public void open() {
        // Arguments are the screen, its manager and launcher row 9; runsManager stays off.
        host = new ScreenHost<>(Audio206408.class, Audio206408_PlaylistManager.class, 9);
        service = host.service;
        started = host.others;
        screen = host.open().get();
    }

    /** Asks for track info from the context menu and waits until the fetch has ended. */
    private void trackInfo(int index) throws InterruptedException {
        // Cleared so the checks afterwards reflect this request alone.
        screen.showingTrackInfo = false;
        host.context(6, index);
        // Waits for the task to end, which covers both a dialog shown and a fetch that fails.
        ScreenHost.waitFor(() -> screen.trackInfoTask == null);
        // Runs what the task posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsTracksPlaysTheFirstAndATappedOne() {
        RecyclerView recycler = host.recycler();
        // Two asset tracks; the first plays on open.
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Main Theme", service.getNowPlayingText());
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runServices();
        assertTrue(service.isPlaying());
        assertEquals("End Credits", host.text(R.id.track_title));
        // Opening the screen again leaves the playing track alone.
        host.reopen();
        assertEquals("End Credits", service.getNowPlayingText());
    }

    @Test
    public void controlsActOnTheService() {
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        host.click(R.id.play);
        assertTrue(service.isPlaying());
        host.click(R.id.next);
        assertEquals("End Credits", service.getNowPlayingText());
        host.click(R.id.prev);
        assertEquals("Main Theme", service.getNowPlayingText());
        // 5000 ms into the track shows as 0:05.
        host.seek(5000);
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", host.text(R.id.time_current));
        host.menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        SharedPreferences prefs = host.prefs();
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        host.click(R.id.indicator_repeat);
        // A second click moves repeat on to ALL_TRACKS, with its own toast.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        // The screen returns true for repeat_mode_off and saves OFF.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off)));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void sharesTheNowPlayingAndAChosenTrackAndGoesToTheCurrentTrack() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // shared() gives the text of the last share intent.
        assertEquals("Listening to Main Theme", host.shared());
        // Group 4, position 1 shares the second row.
        host.context(4, 1);
        assertEquals("Listening to End Credits", host.shared());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoForAnAssetSurvivesRotation() throws Exception {
        trackInfo(1);
        // An asset's title and description come from the list itself.
        assertEquals("End Credits", screen.trackInfoTitle);
        assertEquals("The music at the end", screen.trackInfoDescription);
        // The recreated screen keeps the flag and the title.
        host.controller.recreate();
        screen = host.screen();
        assertTrue(screen.showingTrackInfo);
        assertEquals("End Credits", screen.trackInfoTitle);
    }

    @Test
    public void trackInfoForALiveStreamSkipsAKnownBadPageAndClosesWhenUnreachable() throws Exception {
        // The lambda reads page at each request, so the test can change the answer between
        // fetches.
        String url = host.serve(() -> page);
        // The app hands a screen its playlist through the manager's slot and broadcast.
        host.loadPlaylist(new Playlist.PlaylistBuilder("live", "Live").addTracks(
                new String[] {url, url + ";stream"}, new String[] {"Radio", "Gone"}, new String[] {"", ""},
                new String[] {"stream", "stream"}).build());
        host.runServices();
        try {
            // The fields 12 and 9 from this page come back as "Listeners: 12 (9 unique)".
            page = "<html><body>12,1,40,100,9,128,Live Song</body></html>";
            trackInfo(0);
            assertEquals("Radio\n\nLive Song", screen.trackInfoTitle);
            assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.startsWith("Online\nListeners: 12 (9 unique)"));
            // This page is treated as bad: the title is the item's alone, and the URL is kept as
            // lastBadHtml.
            page = "<html>mount point not found</html>";
            trackInfo(0);
            assertEquals("Radio", screen.trackInfoTitle);
            assertEquals(url, screen.lastBadHtml);
        } finally {
            // Stopping in finally keeps the server from outliving a failed assertion.
            host.stopServer();
        }
        // The known bad stream is not fetched again: its item shows at once.
        screen.showingTrackInfo = false;
        host.context(6, 0);
        // No wait is needed: the flag is already true when context() returns.
        assertTrue(screen.showingTrackInfo);

        // The other stream of that server cannot be reached now: the progress dialog closes alone.
        trackInfo(1);
        // With the server gone, the fetch fails: no info dialog, and progress dialog 3 is removed.
        assertFalse(screen.showingTrackInfo);
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setsATrackAsRingtoneFromTheContextMenu() {
        host.mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 1, position 1 sets the second track as ringtone; the intent is queued.
        host.context(1, 1);
        Intent intent = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // Runs the queued ringtone intent by hand, since the host does not.
        ScreenHost.runRingtone(intent);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void playlistManagerExpandsThenLoadsForTheScreen() {
        // A separate manager instance whose onHandleIntent the test calls directly.
        Audio206408_PlaylistManager manager = Robolectric.buildService(Audio206408_PlaylistManager.class).create().get();
        // Refresh starts a manager intent, which lands in started.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.runServices();
        // Takes the intent refresh sent off the list and handles it here.
        manager.onHandleIntent(started.remove(started.size() - 1));
        // Delivers what the manager posted, so the screen takes the expanded list.
        ShadowLooper.idleMainLooper();
        PlaylistAdapter adapter = (PlaylistAdapter) host.recycler().getAdapter();
        // The adapter holds the manager's items themselves.
        assertSame(Audio206408_PlaylistManager.getCurrentPlaylist().getItem(1), adapter.getItem(1));
        assertEquals(PlaylistStatus.SAVED, Audio206408_PlaylistManager.getStatus(host.app));

        manager.onHandleIntent(host.managerIntent("LOAD"));
        // Lets the screen act on the loaded list, which includes starting the SAVE checked below.
        host.runServices();
        Playlist loaded = Audio206408_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded.getItem(1), adapter.getItem(1));
        // Row 1 of the reloaded list is still the second track.
        assertEquals("End Credits", loaded.getItem(1).title);
        // The screen writes a loaded list back through the manager.
        assertEquals(PM + "action.SAVE", started.get(started.size() - 1).getAction());
    }
}
