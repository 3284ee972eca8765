package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio206407Test {
    private static final String PM = "com.pelririx.ostspidermansongs.Audio206407.PlaylistManager.";
    private Application app;
    private AudioService service;
    private ActivityController<Audio206407> controller;
    private Audio206407 screen;
    /** Started services other than AudioService, in order. */
    private final List<Intent> started = new ArrayList<>();

    /** Opens the screen from the launcher (row 8) and plays the host's part for AudioService. */
    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 8, 8);
        controller = Robolectric.buildActivity(Audio206407.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
    }

    private void runServices() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                started.add(intent);
            }
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void contextItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        runServices();
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Asks for track info from the context menu and waits for the task to end in the info dialog. */
    private void trackInfo(int index) throws InterruptedException {
        screen.showingTrackInfo = false;
        contextItem(6, index);
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void listsTracksPlaysTheFirstAndATappedOne() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Opening Song", service.getNowPlayingText());
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Closing Song", text(R.id.track_title));
    }

    @Test
    public void controlsActOnTheService() {
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Closing Song", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Opening Song", service.getNowPlayingText());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", text(R.id.time_current));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        runServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        SharedPreferences prefs = app.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void sharesTheNowPlayingAndAChosenTrackAndGoesToTheCurrentTrack() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Opening Song", sharedText());
        contextItem(4, 1);
        assertEquals("Listening to Closing Song", sharedText());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoForAnAssetSurvivesRotationAndForALiveStream() throws Exception {
        trackInfo(0);
        assertEquals("Opening Song", screen.trackInfoTitle);
        controller.recreate();
        screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Opening Song", screen.trackInfoTitle);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The app hands a screen its playlist through the manager's slot and broadcast.
        Audio206407_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("live", "Live")
                .addTracks(new String[] {url}, new String[] {"Radio"}, new String[] {""}, new String[] {"stream"}).build());
        app.sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        runServices();
        try {
            trackInfo(0);
        } finally {
            server.stop(0);
        }
        assertEquals("Radio\n\nLive Song", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.startsWith("Online\nListeners: 12 (9 unique)"));

        // Unreachable now: the dialog shows the item alone.
        trackInfo(0);
        assertEquals("Radio", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void setsATrackAsRingtoneFromTheContextMenu() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(1, 1);
        Intent intent = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void playlistManagerExpandsThenLoadsForTheScreen() {
        Audio206407_PlaylistManager manager = Robolectric.buildService(Audio206407_PlaylistManager.class).create().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runServices();
        manager.onHandleIntent(started.remove(started.size() - 1));
        ShadowLooper.idleMainLooper();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertSame(Audio206407_PlaylistManager.getCurrentPlaylist().getItem(1), adapter.getItem(1));
        assertEquals(PlaylistStatus.SAVED, Audio206407_PlaylistManager.getStatus(app));

        manager.onHandleIntent(new Intent(PM + "action.LOAD", null, app, Audio206407_PlaylistManager.class)
                .putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206407_playlist.json"));
        runServices();
        Playlist loaded = Audio206407_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded.getItem(1), adapter.getItem(1));
        assertEquals("Closing Song", loaded.getItem(1).title);
        // The screen writes a loaded list back through the manager.
        assertEquals(PM + "action.SAVE", started.get(started.size() - 1).getAction());
    }
}
