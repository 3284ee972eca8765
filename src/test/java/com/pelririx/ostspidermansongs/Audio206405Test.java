package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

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
public class Audio206405Test {
    private static final String PM = "com.pelririx.ostspidermansongs.Audio206405.PlaylistManager.";
    private static final String NL = System.getProperty("line.separator");
    private Application app;
    private AudioService service;
    private ActivityController<Audio206405> controller;
    private Audio206405 screen;

    /** Opens the screen from its launcher row and plays the host's part for the services. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 7, 7);
        controller = Robolectric.buildActivity(Audio206405.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
    }

    /** Runs every service intent the screen started, as the system would. */
    private void runServices() {
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            } else if (name.equals(Audio206405_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio206405_PlaylistManager.class).create().get().onHandleIntent(started);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(started);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        runServices();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listsItsTracksPlaysTheFirstAndATappedOne() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("City Lights", service.getNowPlayingText());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Rooftop Run", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void controlsAndSeekBarActOnTheService() {
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Rooftop Run", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("City Lights", service.getNowPlayingText());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getPosition());
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreToastedAndKept() {
        SharedPreferences prefs = app.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheNowPlayingTrackAndAChosenOne() {
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to City Lights", sent.getStringExtra(Intent.EXTRA_TEXT));
        select(Audio206405.SHARE_GROUP_ID, 2);
        assertEquals("Listening to Quiet Ending", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void assetTrackInfoShowsAndOutlivesRotation() throws Exception {
        select(Audio206405.METADATA_GROUP_ID, 1);
        await(() -> screen.showingTrackInfo);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Rooftop Run", title.getText().toString());
        controller.recreate();
        screen = controller.get();
        runServices();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Rooftop Run", screen.trackInfoTitle);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("City Lights", service.getNowPlayingText());
    }

    @Test
    public void liveStreamInfoComesFromItsStatusPageAndFailuresAreRemembered() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Live Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
        String dead = "http://127.0.0.1:" + deadPort + "/;stream";
        Audio206405_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio206405/playlist_671527_645423_206405", "Radio")
                .addTracks(new String[] {live, dead}, new String[] {"On Air", "Off Air"}, new String[] {"", ""}, new String[] {"stream", "stream"}).build());
        // The screen takes a new list as the manager hands it over: in its slot, then a broadcast.
        app.sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        runServices();
        try {
            select(Audio206405.METADATA_GROUP_ID, 0);
            await(() -> screen.showingTrackInfo);
        } finally {
            server.stop(0);
        }
        assertEquals("On Air" + NL + NL + "Live Song", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.startsWith("Online" + NL + "Listeners: 12 (9 unique)"));
        select(Audio206405.METADATA_GROUP_ID, 1);
        await(() -> "Off Air".equals(screen.trackInfoTitle));
        assertEquals("", screen.trackInfoShoutcast);
        assertEquals(dead, screen.lastStatusHtml);
    }

    @Test
    public void progressDialogWithoutAnItemClosesWithAToast() {
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen).getDialogById(3)); // the host's removeDialog forgets the dialog
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSetsTheRingtone() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(Audio206405.SET_RINGTONE_GROUP_ID, 1);
        Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
                new String[] {MediaStore.MediaColumns.TITLE}, null, null, null);
        row.moveToFirst();
        assertEquals("Rooftop Run", row.getString(0));
    }

    @Test
    public void managerExpandsThenLoadsTheListForTheScreen() {
        menu(R.id.refresh);
        Playlist expanded = Audio206405_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertSame(expanded, service.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio206405_PlaylistManager.getStatus(screen));
        screen.startService(new Intent(PM + "action.LOAD", null, screen, Audio206405_PlaylistManager.class)
                .putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206405_playlist.json"));
        runServices();
        Playlist loaded = Audio206405_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertSame(loaded, service.getPlaylist());
        assertEquals("Quiet Ending", loaded.getItem(2).title);
    }
}
