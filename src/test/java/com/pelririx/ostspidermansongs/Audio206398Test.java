/*
 * Robolectric tests cover the Audio206398 screen, which each test launches from row 4 through
 * ScreenHost. They check the controls, autostart and rotation, shuffle and repeat, sharing, the
 * track-info dialog, the three sound settings and the playlist manager's EXPAND, LOAD and SAVE
 * actions. Menu items go through the activity shadow's clickMenuItem, and context items go through
 * host.context, whose boolean result some tests assert. The info helper drops the managed dialog,
 * waits for a fresh AlertDialog and returns its title and stream text joined by a bar. Manager
 * intents are run by hand and followed by runServices, and the SAVE that the screen sends is read
 * from host.others.
 */
package com.pelririx.ostspidermansongs;

import static com.pelririx.ostspidermansongs.ScreenHost.EXTRA;
import static com.pelririx.ostspidermansongs.ScreenHost.text;
import static com.pelririx.ostspidermansongs.ScreenHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio206398Test {
    /**
     * Prefix of the manager's action names; the last test builds the expected SAVE action as PM +
     * "action.SAVE".
     */
    private static final String PM = "com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.";
    private ScreenHost<Audio206398> host;
    private AudioService service;

    /** Builds the host; each test opens the screen from the launcher (row 4). */
    @Before
    public void setUp() {
        host = new ScreenHost<>(Audio206398.class, Audio206398_PlaylistManager.class, 4);
        service = host.service;
    }

    /** Asks for track info on row index and waits for the info dialog; gives its title and stream text. */
    private String info(Audio206398 screen, int index) throws InterruptedException {
        // Robolectric's showDialog prepares a dialog only when it creates it.
        screen.removeDialog(2);
        // Group 6 is track info. Example: row 1 of the launch list gives "Evening Walk|", a title
        // with an empty stream part.
        host.context(6, index);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return text(dialog, R.id.title_text) + "|" + text(dialog, R.id.shoutcast_text);
    }

    /**
     * Runs one manager intent and then the service work it leads to, so the next asserts see the
     * playlist that the screen and service took.
     */
    private void manager(Intent intent) {
        host.runManager(intent);
        host.runServices();
    }

    @Test
    public void listsAutostartsAndTheControlsDriveTheService() {
        ActivityController<Audio206398> controller = host.open();
        RecyclerView recycler = host.recycler();
        // Three tracks: Morning Song, Evening Walk and Night Drive, in that order, as next and
        // prev show below.
        assertEquals(3, recycler.getAdapter().getItemCount());
        // A stopped service starts track 0 on a fresh launch.
        assertEquals("Morning Song", service.getNowPlayingText());

        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runServices();
        assertEquals("Evening Walk", service.getNowPlayingText());
        assertEquals("Evening Walk", host.text(R.id.track_title));
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        host.click(R.id.play);
        assertTrue(service.isPlaying());
        host.click(R.id.next);
        assertEquals("Night Drive", service.getNowPlayingText());
        host.click(R.id.prev);
        assertEquals("Evening Walk", service.getNowPlayingText());
        host.seek(30000);
        assertEquals(30000, service.getPosition());

        // Rotation keeps the playing track and does not autostart again.
        controller.recreate();
        host.runServices();
        assertEquals("Evening Walk", service.getNowPlayingText());
        // The rebuilt screen still lists all three tracks.
        assertEquals(3, host.recycler().getAdapter().getItemCount());
        // Opening the screen again leaves the playing track alone.
        host.reopen();
        assertEquals("Evening Walk", service.getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        Audio206398 screen = host.open().get();
        SharedPreferences prefs = host.prefs();
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // clickMenuItem's result is asserted for repeat_mode_all but ignored for shuffle_mode_off.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void sharesThePlayingTrackAndARow() {
        Audio206398 screen = host.open().get();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Morning Song", host.shared());
        // Group 4 on row 2 shares Night Drive, not the playing Morning Song.
        assertTrue(host.context(4, 2));
        assertEquals("Listening to Night Drive", host.shared());
    }

    @Test
    public void trackInfoForAnAssetAndALiveStream() throws Exception {
        Audio206398 screen = host.open().get();
        assertEquals("Evening Walk|", info(screen, 1));

        // The served numbers map to the expected text below: 12 listeners, 9 unique, 40 peak, 100
        // maximum and 128 kbps, and Band - Song becomes the title's last line.
        String live = host.serve(() -> "<html><body>12,1,40,100,9,128,Band - Song</body></html>") + ";stream";
        String closed = ScreenHost.closedUrl();
        try {
            // The app hands a loaded playlist to the screen through the manager's slot and broadcast.
            host.loadPlaylist(new Playlist.PlaylistBuilder("radio", "Radio").addTracks(new String[] {live, closed},
                    new String[] {"Live", "Gone"}, new String[] {"On air", "Off air"}, new String[] {"stream", "stream"}).build());
            // The services run after the load so the screen has taken the radio list before info
            // is asked on row 0.
            host.runServices();
            // The dialog lines are joined with the platform separator; the bar splits the title
            // "Live", a blank line and "Band - Song" from the stats lines that start with Online.
            String sep = System.getProperty("line.separator");
            assertEquals(String.join(sep, "Live", "", "Band - Song|Online", "Listeners: 12 (9 unique)",
                    "Peak listeners: 40", "Maximum listeners: 100", "Bitrate: 128 kbps"), info(screen, 0));
            // An unreachable stream still opens the info, with the item's title only.
            assertEquals("Gone|", info(screen, 1));
        } finally {
            host.stopServer();
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmFromTheContextMenu() {
        host.open();
        host.mountStorage(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Groups 1-3 of the context menu: ringtone, notification and alarm sound.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Each group uses its own row: group 1 row 0 sets the ringtone, group 2 row 1 the
        // notification sound and group 3 row 2 the alarm.
        for (int group = 1; group <= 3; group++) {
            // Cleared on each pass so that get(0) is the intent started in this pass.
            host.others.clear();
            host.context(group, group - 1);
            ScreenHost.runRingtone(host.others.get(0));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]));
        }
    }

    @Test
    public void managerExpandsSavesAndLoadsForTheScreen() {
        host.open();
        // The seed holds only the screen's folder and no title or tracks; EXPAND fills it from the
        // four resource arrays and saves it because SAVE_AFTER_EXPANDING is true.
        Audio206398_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio206398/playlist_671527_645423_206398", null).build());
        manager(host.managerIntent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio206398_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio206398_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio206398_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio206398_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Playlist expanded = Audio206398_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // Identity is compared, so the service holds the expanded object itself.
        assertTrue(service.getPlaylist() == expanded);

        // 86400000 ms is 24 hours; the list saved just above is loaded back as a new object with
        // Night Drive at index 2.
        manager(host.managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        Playlist loaded = Audio206398_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != expanded);
        assertEquals("Night Drive", loaded.getItem(2).title);
        assertTrue(service.getPlaylist() == loaded);
        // The screen saves what it adopted.
        assertEquals(PM + "action.SAVE", host.others.get(host.others.size() - 1).getAction());
    }
}
