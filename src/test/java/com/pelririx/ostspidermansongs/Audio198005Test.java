/*
 * Robolectric tests that drive the Audio198005 screen through a ScreenHost. The host opens the
 * screen, gives access to its AudioService and serves status pages over HTTP. Each test opens the
 * screen first, then acts through clicks, menu and context items, or by loading a replacement
 * playlist. It checks the screen, the service, toasts, dialogs and saved preferences. The last
 * tests call the playlist manager's onHandleIntent directly. Expanding, saving and loading
 * therefore run synchronously on the test thread, and the screen sees the results only after the
 * main looper is idled.
 */
package com.pelririx.ostspidermansongs;

import static com.pelririx.ostspidermansongs.ScreenHost.EXTRA;
import static com.pelririx.ostspidermansongs.ScreenHost.await;
import static com.pelririx.ostspidermansongs.ScreenHost.item;
import static com.pelririx.ostspidermansongs.ScreenHost.text;
import static com.pelririx.ostspidermansongs.ScreenHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio198005Test {
    /**
     * Playlist folder shared by the stream playlists and the manager's seed; the load test checks
     * that the loaded playlist keeps it.
     */
    private static final String FOLDER = "Audio198005/playlist_671527_645423_198005";
    /**
     * Prefix of the manager's action and broadcast names, as in PM + "action.EXPAND" and PM +
     * "broadcast.ERROR".
     */
    private static final String PM = "com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.";

    private ScreenHost<Audio198005> host;
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        host = new ScreenHost<>(Audio198005.class, Audio198005_PlaylistManager.class, 0);
        app = host.app;
        service = host.service;
    }

    @After
    public void tearDown() {
        // Stops the host's page server after every test, including tests that never served a page.
        host.stopServer();
    }

    /** Waits for a background task's result to reach the main thread. */
    private static Dialog awaitDialog() throws InterruptedException {
        // Both checks are needed: an older dialog of another kind, or an AlertDialog not yet
        // showing, does not count.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Hands the screen a playlist with one live stream, as the playlist manager does. */
    private void loadStreamPlaylist(String url) {
        // Replaces the list with one track whose file is url, titled "Radio", described "Live" and
        // typed "stream".
        host.loadPlaylist(new Playlist.PlaylistBuilder(FOLDER, "t").addTracks(new String[] {url},
                new String[] {"Radio"}, new String[] {"Live"}, new String[] {"stream"}).build());
    }

    @Test
    public void opensListsTracksAndPlaysTheFirst() {
        host.open();
        // Two rows from the screen's own playlist, with playback already started on opening.
        assertEquals(2, host.recycler().getAdapter().getItemCount());
        assertTrue(service.isPlaying());
        assertEquals("Main Theme", host.text(R.id.track_title));
        // A 60000 ms track total, formatted by TimeFormatter as "1:00".
        assertEquals("1:00", host.text(R.id.time_total));
        // The controls bar takes the toolbar's colour.
        assertEquals(app.getColor(R.color.primary),
                ((ColorDrawable) host.screen().findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        host.open();
        host.recycler().getChildAt(1).performClick();
        // The row click reaches the service only after runServices, so the checks follow it.
        host.runServices();
        assertEquals("End Credits", service.getNowPlayingText());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Opening the screen again leaves the playing track alone.
        host.reopen();
        assertEquals("End Credits", service.getNowPlayingText());
    }

    @Test
    public void controlsActOnTheServiceAndShowItsState() {
        Audio198005 screen = host.open().get();
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        host.click(R.id.next);
        assertEquals("End Credits", host.text(R.id.track_title));
        host.click(R.id.prev);
        assertEquals("Main Theme", service.getNowPlayingText());

        // 30000 ms appears as "0:30" through TimeFormatter's minute and second split.
        host.seek(30000);
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", host.text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        Audio198005 screen = host.open().get();
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The menu choices override the earlier indicator taps; the preferences hold the enum
        // names, with SEQUENTIAL for shuffle off.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("SEQUENTIAL", host.prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", host.prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheCurrentTrackAndGoToCurrentAnswers() {
        Audio198005 screen = host.open().get();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Main Theme", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheState() {
        ActivityController<Audio198005> controller = host.open();
        host.click(R.id.next);
        // recreate destroys and rebuilds the activity as a rotation does; the track, the list and
        // the index must all survive.
        controller.recreate();
        host.runServices();
        assertEquals("End Credits", host.text(R.id.track_title));
        assertEquals(2, host.recycler().getAdapter().getItemCount());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfAnAssetTrack() throws Exception {
        Audio198005 screen = host.open().get();
        // Context item 6 on row 0 asks for track info; the dialog arrives once the background read
        // finishes.
        screen.onContextItemSelected(item(6, 0));
        Dialog dialog = awaitDialog();
        assertEquals("Main Theme", text(dialog, R.id.title_text));
        assertEquals("The opening theme", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        Audio198005 screen = host.open().get();
        // The page parses to 5 current listeners, status 1, peak 9, maximum 100, 4 unique and
        // bitrate 128, with "Band - Song" as the title. The track URL is the served address with
        // ";stream" appended.
        loadStreamPlaylist(host.serve(() -> "<html><body>5,1,9,100,4,128,Band - Song</body></html>") + ";stream");
        screen.onContextItemSelected(item(6, 0));
        Dialog dialog = awaitDialog();
        String title = text(dialog, R.id.title_text);
        // The dialog title joins the item's title and the song title, so only the two ends are
        // checked.
        assertTrue(title, title.startsWith("Radio") && title.endsWith("Band - Song"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains("Online") && status.contains("Listeners: 5 (4 unique)")
                && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void unreachableStatusPageClosesTheDialogWithItsError() throws Exception {
        // The expected toast is the could-not-connect text, which TrackInfoTask.fail picks for any
        // SocketException.
        String closed = ScreenHost.closedUrl();
        Audio198005 screen = host.open().get();
        loadStreamPlaylist(closed);
        screen.onContextItemSelected(item(6, 0));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.metadata_error_code_could_not_connect), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void ringtoneFromTheContextMenuBecomesTheDefault() {
        host.mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.allowWriteSettings(true);
        Audio198005 screen = host.open().get();
        // Context item 1 on row 1 starts SetRingtoneService; this test then runs that intent
        // itself through runRingtone.
        screen.onContextItemSelected(item(1, 1));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        ScreenHost.runRingtone(intent);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void ringtoneIsRefusedForALiveStream() {
        host.mountStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.allowWriteSettings(true);
        Audio198005 screen = host.open().get();
        // A stream track is refused before any connection is made, so the toast can be checked at
        // once.
        loadStreamPlaylist("http://127.0.0.1:1/");
        screen.onContextItemSelected(item(1, 0));
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWriteSettingsTheDialogAsksForIt() {
        host.mountStorage();
        // Storage is mounted but the write-settings permission is denied, so the ringtone item
        // shows the request dialog.
        host.allowWriteSettings(false);
        Audio198005 screen = host.open().get();
        screen.onContextItemSelected(item(1, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click queued, before the started activity is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    /** Expands the screen's arrays through the manager, seeded as the screen seeds it. */
    private Audio198005_PlaylistManager expand() {
        // Seeds the manager's current playlist with FOLDER as its id before EXPAND runs.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.playlistId = FOLDER;
        Audio198005_PlaylistManager.setCurrentPlaylist(seed.build());
        Audio198005_PlaylistManager manager = Robolectric.buildService(Audio198005_PlaylistManager.class).create().get();
        // EXPAND names the four resource arrays that hold files, titles, descriptions and types.
        // SAVE_AFTER_EXPANDING makes the manager save as well, so the status becomes SAVED.
        manager.onHandleIntent(host.managerIntent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio198005_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio198005_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio198005_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio198005_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Runs what the manager queued on the main thread, so the open screen shows the expanded
        // list.
        ShadowLooper.idleMainLooper();
        return manager;
    }

    @Test
    public void expandThenLoadGivesBackTheSameList() {
        host.open();
        Audio198005_PlaylistManager manager = expand();
        Playlist expanded = Audio198005_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audio198005_PlaylistManager.getStatus(app));
        RecyclerView recycler = host.recycler();
        assertEquals("End Credits", ((PlaylistAdapter) recycler.getAdapter()).getItem(1).title);

        // Marks row 1 current, saves, clears the in-memory playlist and loads, so the loaded list
        // can only come from the saved file.
        expanded.setCurrentIndex(1);
        manager.onHandleIntent(host.managerIntent("SAVE"));
        Audio198005_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(host.managerIntent("LOAD"));
        Playlist loaded = Audio198005_PlaylistManager.getCurrentPlaylist();
        // A load just after saving counts as FRESH, and the current index 1 survives the round
        // trip.
        assertEquals(PlaylistStatus.FRESH, Audio198005_PlaylistManager.getStatus(app));
        assertEquals(FOLDER, loaded.folder);
        assertEquals("The closing music", loaded.getItem(1).description);
        assertEquals(1, loaded.getCurrentIndex());
        ShadowLooper.idleMainLooper();
        // After the looper runs, the adapter shows items equal to the loaded ones.
        assertEquals(loaded.getItem(0), ((PlaylistAdapter) recycler.getAdapter()).getItem(0));
    }

    @Test
    public void staleFileIsNotLoadedAndTheScreenExpandsAgain() throws InterruptedException {
        host.open();
        Audio198005_PlaylistManager manager = expand();
        // Sleeping 5 ms makes the saved playlist older than the 1 ms MAX_AGE_MILLISECS given to
        // LOAD below.
        Thread.sleep(5);
        // Drains every service start queued so far, so the next one seen is the one LOAD triggers.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        manager.onHandleIntent(host.managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        ShadowLooper.idleMainLooper();
        assertEquals(PlaylistStatus.STALE, Audio198005_PlaylistManager.getStatus(app));
        // A stale load sends the manager an EXPAND request.
        assertEquals(PM + "action.EXPAND", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void cancelledExpandReportsCancelledExpanding() {
        host.open();
        Audio198005_PlaylistManager manager = Robolectric.buildService(Audio198005_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand before EXPAND runs, so the expansion is reported as
        // cancelled.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        Audio198005_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(FOLDER, "t").build());
        manager.onHandleIntent(host.managerIntent("EXPAND"));
        String status = null;
        // Takes the STATUS of the first error broadcast only; later ones are ignored.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((PM + "broadcast.ERROR").equals(sent.getAction()) && status == null) {
                status = sent.getStringExtra(EXTRA + "STATUS");
            }
        }
        assertEquals("CANCELLED_EXPANDING", status);
    }
}
