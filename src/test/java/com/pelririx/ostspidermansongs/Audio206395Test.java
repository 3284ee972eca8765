package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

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
public class Audio206395Test {
    private static final String PM = "com.pelririx.ostspidermansongs.Audio206395.PlaylistManager.";
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Opens the screen from the launcher (row 2) and plays the host's part for the service. */
    private ActivityController<Audio206395> open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 2, 2);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Audio206395> controller = Robolectric.buildActivity(Audio206395.class, intent).setup();
        runServices(null);
        return controller;
    }

    /** Runs the AudioService intents started so far; returns the last one started for other. */
    private Intent runServices(Class<?> other) {
        Intent found = null;
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = started.getComponent().getClassName();
            if (AudioService.class.getName().equals(name)) {
                service.onStartCommand(started, 0, 1);
            } else if (other != null && other.getName().equals(name)) {
                found = started;
            }
        }
        return found;
    }

    private void click(Audio206395 screen, int id) {
        screen.findViewById(id).performClick();
        runServices(null);
    }

    private static RoboMenuItem item(int group, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        return item;
    }

    /** Waits for the track-info dialog and returns the text of one of its views ("" when hidden). */
    private String infoText(Audio206395 screen, int id) throws InterruptedException {
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(screen.showingTrackInfo);
        return text(ShadowDialog.getLatestDialog().findViewById(id));
    }

    private static String text(View view) {
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void setCanWrite(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void tappedRowPlaysAndTheControlsActOnTheService() {
        Audio206395 screen = open().get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Opening Titles", service.getNowPlayingText());

        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices(null);
        assertEquals("City Chase", service.getNowPlayingText());
        assertEquals("City Chase", text(screen.findViewById(R.id.track_title)));

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        click(screen, R.id.next);
        assertEquals("Final Swing", service.getNowPlayingText());
        click(screen, R.id.prev);
        assertEquals("City Chase", service.getNowPlayingText());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", text(screen.findViewById(R.id.time_current)));
    }

    @Test
    public void shuffleRepeatAndShareFromTheIndicatorsAndMenus() {
        Audio206395 screen = open().get();
        SharedPreferences prefs = app.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", 0);

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " Listening to Opening Titles", sent.getAction() + " " + sent.getStringExtra(Intent.EXTRA_TEXT));

        screen.onContextItemSelected(item(4, 2));
        assertEquals("Listening to Final Swing", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void assetTrackInfoAndRotationKeepsTheState() throws Exception {
        ActivityController<Audio206395> controller = open();
        Audio206395 screen = controller.get();
        screen.onContextItemSelected(item(6, 1));
        assertEquals("City Chase", infoText(screen, R.id.title_text));
        assertEquals("Music for the chase across the city", infoText(screen, R.id.description_text));
        assertEquals("", infoText(screen, R.id.shoutcast_text));

        Audio206395 rotated = controller.recreate().get();
        runServices(null);
        assertEquals("City Chase", infoText(rotated, R.id.title_text));
        assertTrue(service.isPlaying() && "Opening Titles".equals(service.getNowPlayingText()));
    }

    @Test
    public void liveTrackInfoAndAnUnreachableStream() throws Exception {
        Audio206395 screen = open().get();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<body>12,1,40,100,9,128,Hero Theme</body>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
        String dead = "http://127.0.0.1:" + socket.getLocalPort() + "/;stream";
        try {
            // The app hands a screen a playlist through its manager's slot and LOADED broadcast.
            Audio206395_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio206395/playlist_671527_645423_206395", "Live")
                    .addTracks(new String[] {live, dead}, new String[] {"Radio", "Gone"}, new String[] {"", ""},
                            new String[] {"stream", "stream"}).build());
            app.sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            ShadowLooper.idleMainLooper();

            screen.onContextItemSelected(item(6, 0));
            assertTrue(infoText(screen, R.id.title_text).endsWith("Hero Theme"));
            assertEquals("Online\nListeners: 12 (9 unique)", infoText(screen, R.id.shoutcast_text).substring(0, 31));
            closeInfo();
            // Robolectric prepares a managed dialog only when it creates it, so the texts are read
            // from the fields that onPrepareDialog shows.
            screen.onContextItemSelected(item(6, 1));
            infoText(screen, R.id.title_text);
            assertEquals("Gone", screen.trackInfoTitle);
            assertEquals("", screen.trackInfoShoutcast);
            assertEquals(dead, screen.lastBadHtml);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ringtoneAfterWriteSettingsAndStorageAreGranted() {
        Audio206395 screen = open().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWrite(false);
        screen.onContextItemSelected(item(1, 2));
        closeInfo();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        setCanWrite(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Intent ringtone = runServices(SetRingtoneService.class);
        Robolectric.buildService(SetRingtoneService.class, ringtone).create().get().onHandleIntent(ringtone);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void playlistManagerExpandsThenLoadsIntoTheScreen() {
        Audio206395 screen = open().get();
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Intent expand = runServices(Audio206395_PlaylistManager.class);
        Robolectric.buildService(Audio206395_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        runServices(null);
        Playlist expanded = Audio206395_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audio206395_PlaylistManager.getStatus(app));
        assertSame(expanded.getItem(2), rows.getItem(2));

        Intent load = new Intent(PM + "action.LOAD", null, app, Audio206395_PlaylistManager.class)
                .putExtra("com.pelririx.ostspidermansongs.PlaylistManager.extra.FILENAME", "Audio206395_playlist.json");
        Robolectric.buildService(Audio206395_PlaylistManager.class, load).create().get().onHandleIntent(load);
        runServices(null);
        Playlist loaded = Audio206395_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != expanded);
        assertSame(loaded.getItem(2), rows.getItem(2));
        assertEquals("Audio206395/playlist_671527_645423_206395", loaded.folder);
    }
}
