package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio206402Test {
    private static final String PM = "com.pelririx.ostspidermansongs.Audio206402.PlaylistManager.";
    private Application app;
    private AudioService service;
    private ActivityController<Audio206402> controller;
    private Audio206402 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // Opens the screen from the launcher (row 5), as a user does, and plays the host's part for the service.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 5, 5);
        controller = Robolectric.buildActivity(Audio206402.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
    }

    private void runServices() {
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /** A row's context-menu item: the action as its group id, the row as its item id. */
    private static RoboMenuItem rowItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        item.setItemId(row);
        return item;
    }

    private String share(boolean fromMenu) {
        if (fromMenu) {
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        } else {
            screen.onContextItemSelected(rowItem(4, 1));
        }
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Asks for track info on row i from its context menu and waits for the info dialog's title. */
    private String trackInfo(int i) throws InterruptedException {
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Robolectric prepares a managed dialog only when it creates it, so the closed one is dropped.
        screen.removeDialog(2);
        screen.onContextItemSelected(rowItem(6, i));
        for (int n = 0; n < 500 && !screen.showingTrackInfo; n++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void opensListsAndTheTappedRowPlays() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Opening Titles", service.getNowPlayingText());
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Night Patrol", title());
    }

    @Test
    public void controlsActOnTheService() {
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Night Patrol", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Opening Titles", title());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        SharedPreferences prefs = app.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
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
        assertEquals(screen.getString(R.string.listening_to, "Opening Titles"), share(true));
        assertEquals(screen.getString(R.string.listening_to, "Night Patrol"), share(false));
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStreamAndAFailedStreamPageIsNotFetchedAgain() throws Exception {
        assertEquals("Opening Titles", trackInfo(0));
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = asked.incrementAndGet() == 1 ? "<body>12,1,40,100,9,128,Band - Song</body>" : "Not found";
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio206402/playlist_671527_645423_206402", "Live");
            // The app hands a playlist to the screen through its manager's slot and broadcast.
            Audio206402_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[] {url},
                    new String[] {"Radio"}, new String[] {"A live station"}, new String[] {"stream"}).build());
            app.sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            ShadowLooper.idleMainLooper();

            assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Band - Song", trackInfo(0));
            String stats = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
            assertEquals("Radio", trackInfo(0));
            assertEquals("Radio", trackInfo(0));
            assertEquals(2, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void contextMenuSetsTheRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(rowItem(1, 1));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Runs the next intent the screen started on its playlist manager. */
    private void runManager(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(PM + "action." + action, intent.getAction());
        Robolectric.buildService(Audio206402_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void managerExpandsSavesAndLoadsThePlaylistForTheScreen() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runManager("EXPAND");
        Playlist expanded = Audio206402_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertSame(expanded, service.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio206402_PlaylistManager.getStatus(app));

        app.startService(new Intent(PM + "action.LOAD", null, app, Audio206402_PlaylistManager.class)
                .putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206402_playlist.json"));
        runManager("LOAD");
        Playlist loaded = service.getPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals("Night Patrol", loaded.getItem(1).title);
        runManager("SAVE");
        assertEquals(PlaylistStatus.SAVED, Audio206402_PlaylistManager.getStatus(app));
    }

    @Test
    public void rotationKeepsTheTrackAndDoesNotRestartIt() {
        click(R.id.next);
        controller.recreate();
        screen = controller.get();
        runServices();
        assertEquals("Night Patrol", title());
        assertEquals("Night Patrol", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
