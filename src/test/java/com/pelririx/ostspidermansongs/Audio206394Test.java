/*
 * Robolectric tests for the Audio206394 screen, opened from the launcher. The ScreenHost also runs
 * the playlist manager and the ringtone service itself, so menu choices go through real service
 * starts rather than direct handler calls. A before-method opens the screen for every test. The
 * tests then check playback controls, shuffle and repeat modes, sharing, the track-info dialog for
 * an asset and for a live stream, ringtone setting, the manager's expand and load, and rotation.
 * The helpers trackInfo and text read the info dialog.
 */
package com.pelririx.ostspidermansongs;

import static com.pelririx.ostspidermansongs.ScreenHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio206394Test {
    private ScreenHost<Audio206394> host;
    private AudioService service;
    private Audio206394 screen;

    /** Opens the screen from the launcher (row 1) and plays the host's part for the services. */
    @Before
    public void open() {
        host = new ScreenHost<>(Audio206394.class, Audio206394_PlaylistManager.class, 1);
        // With these flags set, the host handles the manager's and the ringtone service's intents,
        // so tests need not call those services by hand.
        host.runsManager = true;
        host.runsRingtones = true;
        service = host.service;
        screen = host.open().get();
    }

    private String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, which lets tests assert that a section is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Asks for track info from the track's context menu and waits for the info dialog's title. */
    private Dialog trackInfo(int track, String title) throws InterruptedException {
        // Robolectric's showDialog prepares a dialog only when it creates it.
        screen.removeDialog(2);
        // Context item 6 on a row asks for that row's track info.
        host.context(6, track);
        // The title is filled only when the background read ends, so the wait is on the expected
        // text, not merely on the dialog.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && title.equals(text(ShadowDialog.getLatestDialog(), R.id.title_text)));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        RecyclerView recycler = host.recycler();
        // Three tracks, and the first one is playing as soon as the screen opens.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Opening Theme", service.getNowPlayingText());
        // Clicks the row's view holder, then lets the service take the request before checking it.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runServices();
        assertTrue(service.isPlaying());
        assertEquals("City Chase", service.getNowPlayingText());
        assertEquals("City Chase", host.text(R.id.track_title));
        // Opening the screen again leaves the playing track alone.
        host.reopen();
        assertEquals("City Chase", service.getNowPlayingText());
    }

    @Test
    public void controlsActOnTheService() {
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertTrue(service.isPlaying());
        host.click(R.id.next);
        assertEquals("City Chase", service.getNowPlayingText());
        host.click(R.id.prev);
        assertEquals("Opening Theme", service.getNowPlayingText());
        // 30000 ms shows as "0:30".
        host.seek(30000);
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", host.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each change is saved at once, as the enum's name, under PLAYLIST_MODE or REPEAT_MODE.
        assertEquals("SHUFFLE", host.prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", host.prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        host.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", host.prefs().getString("PLAYLIST_MODE", null));
        host.menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", host.prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void menusShareTracksAndGoToTheCurrentOne() {
        host.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        host.menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Opening Theme", share.getStringExtra(Intent.EXTRA_TEXT));
        // Context item 4 on row 2 shares that track rather than the playing one.
        host.context(4, 2);
        assertEquals("Listening to Night Finale", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfALiveStream() throws Exception {
        Dialog dialog = trackInfo(0, "Opening Theme");
        assertEquals("The music that opens the story", text(dialog, R.id.description_text));
        // An asset track has no stream status, so that field is hidden.
        assertEquals(null, text(dialog, R.id.shoutcast_text));

        // Served page: 12 listeners, status 1, peak 40, maximum 100, 9 unique, bitrate 128, song
        // "Night Song".
        String url = host.serve(() -> "<html><body>12,1,40,100,9,128,Night Song</body></html>") + ";stream";
        host.loadPlaylist(new Playlist.PlaylistBuilder("Audio206394/playlist_671527_645423_206394", "Live")
                .addTracks(new String[] {url}, new String[] {"Live Radio"}, new String[] {"A live station"}, new String[] {"stream"}).build());
        host.runServices();
        try {
            // The dialog title is the item title, a blank line, then the song title.
            dialog = trackInfo(0, "Live Radio\n\nNight Song");
        } finally {
            // The server stops even when the wait times out, and stopping it here sets up the
            // no-station case below.
            host.stopServer();
        }
        // Status lines built from the page: status 1 as Online, then listeners with the unique
        // count, peak, maximum and bitrate.
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));

        // With the station gone, the dialog shows the item alone.
        dialog = trackInfo(0, "Live Radio");
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("A live station", text(dialog, R.id.description_text));
    }

    @Test
    public void setsATrackAsRingtoneFromItsMenu() {
        host.mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.context(1, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void playlistManagerExpandsThenLoadsTheListForTheScreen() {
        // refresh expands and saves, leaving the status SAVED; the adapter holds the very item
        // objects of the manager's playlist.
        host.menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio206394_PlaylistManager.getStatus(host.app));
        RecyclerView.Adapter adapter = host.recycler().getAdapter();
        assertSame(Audio206394_PlaylistManager.getCurrentPlaylist().getItem(2), ((PlaylistAdapter) adapter).getItem(2));

        // LOAD goes through startService and the host runs it; the new playlist reaches the
        // adapter and the service as the same objects.
        host.app.startService(host.managerIntent("LOAD"));
        host.runServices();
        Playlist loaded = Audio206394_PlaylistManager.getCurrentPlaylist();
        assertEquals("Night Finale", loaded.getItem(2).title);
        assertSame(loaded.getItem(2), ((PlaylistAdapter) adapter).getItem(2));
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void rotationKeepsPlaybackAndTheOpenTrackInfo() throws Exception {
        host.recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runServices();
        // Opens the info dialog for the now-playing row before rotating, so the rebuilt screen
        // must bring the dialog back.
        trackInfo(1, "City Chase");
        host.controller.recreate();
        // The controller's new activity replaces the field, which still held the destroyed one.
        screen = host.screen();
        host.runServices();
        assertTrue(service.isPlaying());
        assertEquals("City Chase", service.getNowPlayingText());
        assertEquals("City Chase", host.text(R.id.track_title));
        assertEquals("City Chase", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
