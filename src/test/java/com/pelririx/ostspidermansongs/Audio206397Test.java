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
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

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
public class Audio206397Test {
    private static final String PM = "com.pelririx.ostspidermansongs.Audio206397.PlaylistManager.";
    private Application app;
    private AudioService service;
    private ActivityController<Audio206397> controller;
    private Audio206397 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 3, 3);
        controller = Robolectric.buildActivity(Audio206397.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices(false);
    }

    /** Plays the host's part: runs the services the screen started (the playlist manager only if asked). */
    private void runServices(boolean manager) {
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            } else if (manager && name.equals(Audio206397_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio206397_PlaylistManager.class).create().get().onHandleIntent(started);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(started);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices(false);
    }

    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        runServices(false);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private String pref(String key) {
        return app.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void listsPlaysTappedTrackAndControlsActOnTheService() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Title Theme", service.getNowPlayingText());
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices(false);
        assertEquals("Finale", service.getNowPlayingText());
        assertEquals("Finale", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Title Theme", service.getNowPlayingText());
        click(R.id.next);
        assertEquals("Finale", service.getNowPlayingText());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getPosition());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
    }

    @Test
    public void sharesNowPlayingFromMenuAndATrackFromItsContextMenu() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Title Theme", sent.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 1);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Finale"));
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStreamAndAnUnreachableOne() throws Exception {
        contextItem(6, 0);
        await(() -> screen.showingTrackInfo);
        assertEquals("Title Theme", screen.trackInfoTitle);
        assertEquals("The music of the title screen", screen.trackInfoDescription);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<body>5,1,9,50,4,128,Live Song</body>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
        Audio206397_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio206397/live", "Live")
                .addTracks(new String[] {url, url}, new String[] {"Radio", "Radio"}, new String[] {"", ""},
                        new String[] {"stream", "stream"}).build());
        app.sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        runServices(false);
        screen.showingTrackInfo = false;
        try {
            contextItem(6, 0);
            await(() -> screen.showingTrackInfo);
        } finally {
            server.stop(0);
        }
        assertEquals("Radio\n\nLive Song", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.startsWith("Online"));

        screen.showingTrackInfo = false;
        contextItem(6, 1);
        await(() -> screen.showingTrackInfo);
        assertEquals("Radio", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void contextMenuSetsTheAlarmSound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(3, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void managerExpandsOnRefreshThenLoadsTheSavedListAndTheScreenTakesEach() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runServices(true);
        Playlist expanded = Audio206397_PlaylistManager.getCurrentPlaylist();
        assertEquals("Finale", expanded.getItem(1).title);
        assertSame(expanded, service.getPlaylist());
        assertEquals(PlaylistStatus.SAVED, Audio206397_PlaylistManager.getStatus(app));
        app.startService(new Intent(PM + "action.LOAD", null, app, Audio206397_PlaylistManager.class)
                .putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206397_playlist.json"));
        runServices(true);
        Playlist loaded = Audio206397_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != expanded);
        assertEquals(2, loaded.size());
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void rotationKeepsTheInfoDialogAndPlayback() throws Exception {
        contextItem(6, 1);
        await(() -> screen.showingTrackInfo);
        screen = controller.recreate().get();
        runServices(false);
        assertTrue(screen.showingTrackInfo);
        assertEquals("Finale", screen.trackInfoTitle);
        assertEquals("Title Theme", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
