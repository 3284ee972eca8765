package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio206394Test {
    private static final String PM = "com.pelririx.ostspidermansongs.Audio206394.PlaylistManager.";
    private static final String EXTRA = "com.pelririx.ostspidermansongs.PlaylistManager.extra.";
    private Application app;
    private AudioService service;
    private ActivityController<Audio206394> controller;
    private Audio206394 screen;

    /** Opens the screen from the launcher (row 1) and plays the host's part for the services. */
    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        controller = Robolectric.buildActivity(Audio206394.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
    }

    private void runServices() {
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            } else if (name.equals(Audio206394_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio206394_PlaylistManager.class, started).create().get().onHandleIntent(started);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(started);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
    }

    private void contextItem(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        runServices();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Asks for track info from the track's context menu and waits for the info dialog's title. */
    private Dialog trackInfo(int track, String title) throws InterruptedException {
        // Robolectric's showDialog prepares a dialog only when it creates it.
        screen.removeDialog(2);
        contextItem(6, track);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && title.equals(text(ShadowDialog.getLatestDialog(), R.id.title_text)));
        return ShadowDialog.getLatestDialog();
    }

    private String pref(String key) {
        return app.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Opening Theme", service.getNowPlayingText());
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("City Chase", service.getNowPlayingText());
        assertEquals("City Chase", shown(R.id.track_title));
    }

    @Test
    public void controlsActOnTheService() {
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("City Chase", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Opening Theme", service.getNowPlayingText());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        runServices();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void menusShareTracksAndGoToTheCurrentOne() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Opening Theme", share.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 2);
        assertEquals("Listening to Night Finale", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfALiveStream() throws Exception {
        Dialog dialog = trackInfo(0, "Opening Theme");
        assertEquals("The music that opens the story", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Night Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
        Audio206394_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio206394/playlist_671527_645423_206394", "Live")
                .addTracks(new String[] {url}, new String[] {"Live Radio"}, new String[] {"A live station"}, new String[] {"stream"}).build());
        app.sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        runServices();
        try {
            dialog = trackInfo(0, "Live Radio\n\nNight Song");
        } finally {
            server.stop(0);
        }
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));

        // With the station gone, the dialog shows the item alone.
        dialog = trackInfo(0, "Live Radio");
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("A live station", text(dialog, R.id.description_text));
    }

    @Test
    public void setsATrackAsRingtoneFromItsMenu() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(1, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void playlistManagerExpandsThenLoadsTheListForTheScreen() {
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio206394_PlaylistManager.getStatus(app));
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertSame(Audio206394_PlaylistManager.getCurrentPlaylist().getItem(2), ((PlaylistAdapter) adapter).getItem(2));

        app.startService(new Intent(PM + "action.LOAD", null, app, Audio206394_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio206394_playlist.json"));
        runServices();
        Playlist loaded = Audio206394_PlaylistManager.getCurrentPlaylist();
        assertEquals("Night Finale", loaded.getItem(2).title);
        assertSame(loaded.getItem(2), ((PlaylistAdapter) adapter).getItem(2));
        assertSame(loaded, service.getPlaylist());
    }

    @Test
    public void rotationKeepsPlaybackAndTheOpenTrackInfo() throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        trackInfo(1, "City Chase");
        controller.recreate();
        screen = controller.get();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("City Chase", service.getNowPlayingText());
        assertEquals("City Chase", shown(R.id.track_title));
        assertEquals("City Chase", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
