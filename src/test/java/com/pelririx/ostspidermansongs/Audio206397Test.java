/*
 * Robolectric tests cover the Audio206397 screen, which setUp opens from launcher row 3. The tests
 * drive it through the ScreenHost helpers click, context, seek and reopen, and check the
 * AudioService, preferences, toasts, started intents and the screen's track-info fields. Unlike
 * the other screen tests, setUp turns on runsRingtones and one test turns on runsManager, so
 * neither ringtone nor manager intents are run by hand here. The track-info test reuses the
 * showingTrackInfo flag across three requests and resets it before each new wait.
 */
package com.pelririx.ostspidermansongs;

import static com.pelririx.ostspidermansongs.ScreenHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio206397Test {
    private ScreenHost<Audio206397> host;
    private AudioService service;
    /**
     * Opened once in setUp; the rotation test replaces it with the recreated activity.
     */
    private Audio206397 screen;

    /** Opens the screen from the launcher (row 3); the host runs the playlist manager only when a test asks. */
    @Before
    public void setUp() {
        host = new ScreenHost<>(Audio206397.class, Audio206397_PlaylistManager.class, 3);
        host.runsRingtones = true;
        service = host.service;
        screen = host.open().get();
    }

    @Test
    public void listsPlaysTappedTrackAndControlsActOnTheService() {
        RecyclerView recycler = host.recycler();
        // Two tracks, Title Theme and then Finale, and the first is playing as soon as the screen
        // opens.
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Title Theme", service.getNowPlayingText());
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runServices();
        assertEquals("Finale", service.getNowPlayingText());
        assertEquals("Finale", host.text(R.id.track_title));
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        host.click(R.id.play);
        assertTrue(service.isPlaying());
        // With only two tracks, prev from Finale reaches Title Theme and next goes back to Finale.
        host.click(R.id.prev);
        assertEquals("Title Theme", service.getNowPlayingText());
        host.click(R.id.next);
        assertEquals("Finale", service.getNowPlayingText());
        host.seek(30000);
        assertEquals(30000, service.getPosition());
        // Opening the screen again leaves the playing track alone.
        host.reopen();
        assertEquals("Finale", service.getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", host.prefs().getString("PLAYLIST_MODE", null));
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", host.prefs().getString("REPEAT_MODE", null));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", host.prefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void sharesNowPlayingFromMenuAndATrackFromItsContextMenu() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Title Theme", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 on row 1 shares Finale; only the start of the text is checked.
        host.context(4, 1);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Finale"));
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStreamAndAnUnreachableOne() throws Exception {
        host.context(6, 0);
        await(() -> screen.showingTrackInfo);
        // Row 0 is an asset, so its info gives the item title and its description without any
        // fetch.
        assertEquals("Title Theme", screen.trackInfoTitle);
        assertEquals("The music of the title screen", screen.trackInfoDescription);

        String url = host.serve(() -> "<body>5,1,9,50,4,128,Live Song</body>") + ";stream";
        host.loadPlaylist(new Playlist.PlaylistBuilder("Audio206397/live", "Live")
                .addTracks(new String[] {url, url}, new String[] {"Radio", "Radio"}, new String[] {"", ""},
                        new String[] {"stream", "stream"}).build());
        // The services run after the load so the screen holds the live list before info is asked
        // on it.
        host.runServices();
        // The flag is still true from the first dialog; clearing it makes the next await wait for
        // the new info instead of passing at once.
        screen.showingTrackInfo = false;
        try {
            host.context(6, 0);
            await(() -> screen.showingTrackInfo);
        } finally {
            host.stopServer();
        }
        // The live title is the item title, a blank line and the served song title; the stats text
        // begins with Online.
        assertEquals("Radio\n\nLive Song", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.startsWith("Online"));

        screen.showingTrackInfo = false;
        // The server was stopped in the finally block, so row 1, at the same URL, gets only its
        // item title and an empty stream text.
        host.context(6, 1);
        await(() -> screen.showingTrackInfo);
        assertEquals("Radio", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void contextMenuSetsTheAlarmSound() {
        host.mountStorage(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test runs no ringtone intent itself; the assert relies on runsRingtones, which setUp
        // turned on.
        host.context(3, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void managerExpandsOnRefreshThenLoadsTheSavedListAndTheScreenTakesEach() {
        // With runsManager on, refresh and the later LOAD are handled by runServices alone, and
        // the service holds the very playlist object the manager reports as current.
        host.runsManager = true;
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.runServices();
        Playlist expanded = Audio206397_PlaylistManager.getCurrentPlaylist();
        assertEquals("Finale", expanded.getItem(1).title);
        assertSame(expanded, service.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio206397_PlaylistManager.getStatus(host.app));
        host.app.startService(host.managerIntent("LOAD"));
        host.runServices();
        Playlist loaded = Audio206397_PlaylistManager.getCurrentPlaylist();
        // LOAD gives a new object with the same two tracks, which the service then holds.
        assertTrue(loaded != expanded);
        assertEquals(2, loaded.size());
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndPlayback() throws Exception {
        host.context(6, 1);
        await(() -> screen.showingTrackInfo);
        // recreate returns a new activity, so screen is reassigned; the dialog flag and the Finale
        // title survive, and playback stays on Title Theme.
        screen = host.controller.recreate().get();
        host.runServices();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Finale", screen.trackInfoTitle);
        assertEquals("Title Theme", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
