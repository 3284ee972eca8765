package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
public class Audio206408Test {
    private static final String PM = "com.pelririx.ostspidermansongs.Audio206408.PlaylistManager.";
    private Application app;
    private AudioService service;
    private ActivityController<Audio206408> controller;
    private Audio206408 screen;
    /** Started services other than AudioService, in order. */
    private final List<Intent> started = new ArrayList<>();
    private volatile String page;

    /** Opens the screen from the launcher (row 9) and plays the host's part for AudioService. */
    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 9, 9);
        controller = Robolectric.buildActivity(Audio206408.class, shadowOf(launcher).getNextStartedActivity()).setup();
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

    /** Asks for track info from the context menu and waits until the fetch has ended. */
    private void trackInfo(int index) throws InterruptedException {
        screen.showingTrackInfo = false;
        contextItem(6, index);
        for (int i = 0; i < 500 && screen.trackInfoTask != null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsTracksPlaysTheFirstAndATappedOne() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Main Theme", service.getNowPlayingText());
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("End Credits", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void controlsActOnTheService() {
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("End Credits", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Main Theme", service.getNowPlayingText());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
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
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off)));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void sharesTheNowPlayingAndAChosenTrackAndGoesToTheCurrentTrack() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Main Theme", sharedText());
        contextItem(4, 1);
        assertEquals("Listening to End Credits", sharedText());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoForAnAssetSurvivesRotation() throws Exception {
        trackInfo(1);
        assertEquals("End Credits", screen.trackInfoTitle);
        assertEquals("The music at the end", screen.trackInfoDescription);
        controller.recreate();
        screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        assertEquals("End Credits", screen.trackInfoTitle);
    }

    @Test
    public void trackInfoForALiveStreamSkipsAKnownBadPageAndClosesWhenUnreachable() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The app hands a screen its playlist through the manager's slot and broadcast.
        Audio206408_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("live", "Live").addTracks(
                new String[] {url, url + ";stream"}, new String[] {"Radio", "Gone"}, new String[] {"", ""},
                new String[] {"stream", "stream"}).build());
        app.sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        runServices();
        try {
            page = "<html><body>12,1,40,100,9,128,Live Song</body></html>";
            trackInfo(0);
            assertEquals("Radio\n\nLive Song", screen.trackInfoTitle);
            assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.startsWith("Online\nListeners: 12 (9 unique)"));
            page = "<html>mount point not found</html>";
            trackInfo(0);
            assertEquals("Radio", screen.trackInfoTitle);
            assertEquals(url, screen.lastBadHtml);
        } finally {
            server.stop(0);
        }
        // The known bad stream is not fetched again: its item shows at once.
        screen.showingTrackInfo = false;
        contextItem(6, 0);
        assertTrue(screen.showingTrackInfo);

        // The other stream of that server cannot be reached now: the progress dialog closes alone.
        trackInfo(1);
        assertFalse(screen.showingTrackInfo);
        assertNull(shadowOf(screen).getDialogById(3));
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
        Audio206408_PlaylistManager manager = Robolectric.buildService(Audio206408_PlaylistManager.class).create().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runServices();
        manager.onHandleIntent(started.remove(started.size() - 1));
        ShadowLooper.idleMainLooper();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertSame(Audio206408_PlaylistManager.getCurrentPlaylist().getItem(1), adapter.getItem(1));
        assertEquals(PlaylistStatus.SAVED, Audio206408_PlaylistManager.getStatus(app));

        manager.onHandleIntent(new Intent(PM + "action.LOAD", null, app, Audio206408_PlaylistManager.class)
                .putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206408_playlist.json"));
        runServices();
        Playlist loaded = Audio206408_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded.getItem(1), adapter.getItem(1));
        assertEquals("End Credits", loaded.getItem(1).title);
        // The screen writes a loaded list back through the manager.
        assertEquals(PM + "action.SAVE", started.get(started.size() - 1).getAction());
    }
}
