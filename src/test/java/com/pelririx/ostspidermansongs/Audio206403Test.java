package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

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
public class Audio206403Test {
    private static final String PM = "com.pelririx.ostspidermansongs.Audio206403.PlaylistManager.";
    private static final String X = "com.pelririx.ostspidermansongs.PlaylistManager.extra.";
    private Application app;
    private AudioService service;
    private ActivityController<Audio206403> controller;
    private Audio206403 screen;
    private Intent other;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 6, 6);
        controller = Robolectric.buildActivity(Audio206403.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
    }

    /** The host's part: runs the services the screen started; keeps the last other one. */
    private void runServices() {
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            } else if (name.equals(Audio206403_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio206403_PlaylistManager.class, started).create().get().onHandleIntent(started);
            } else {
                other = started;
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
    }

    private void contextMenu(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        runServices();
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The text of a view of the dialog, or of the screen when dialog is null. */
    private String text(Dialog dialog, int id) {
        return ((TextView) (dialog != null ? dialog.findViewById(id) : screen.findViewById(id))).getText().toString();
    }

    /** Waits for the track-info task to end in the info dialog (id 2). */
    private Dialog awaitInfoDialog() throws InterruptedException {
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the info dialog with its button; Robolectric prepares a managed dialog only when it creates it. */
    private void closeInfo(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.showingTrackInfo);
        screen.removeDialog(2);
    }

    @Test
    public void opensListsPlaysTheFirstAndATappedTrack() {
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Swing Through the City", service.getNowPlayingText());
        recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Rooftop Chase", service.getNowPlayingText());
        assertEquals("Rooftop Chase", text(null, R.id.track_title));
    }

    @Test
    public void controlsActOnTheService() {
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Rooftop Chase", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Swing Through the City", service.getNowPlayingText());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(null, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreToldAndSaved() {
        SharedPreferences prefs = app.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrackPlayingAndATrackFromItsMenu() {
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Swing Through the City", sent.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(4, 2);
        assertEquals("Listening to Quiet Night", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetThenOfLiveStreamsUpAndDown() throws Exception {
        contextMenu(6, 1);
        Dialog dialog = awaitInfoDialog();
        assertEquals("Rooftop Chase", text(dialog, R.id.title_text));
        assertEquals("Fast music for a chase", text(dialog, R.id.description_text));
        closeInfo(dialog);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Live Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String up = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
            Audio206403_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio206403/playlist_671527_645423_206403", "Live")
                    .addTracks(new String[] {up, "http://127.0.0.1:1/;stream"}, new String[] {"Radio", "Gone"},
                            new String[] {"On air", "Off air"}, new String[] {"stream", "stream"}).build());
            app.sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            runServices();
            contextMenu(6, 0);
            dialog = awaitInfoDialog();
            assertTrue(text(dialog, R.id.title_text).endsWith("Live Song"));
            assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Online\nListeners: 12 (9 unique)"));
        } finally {
            server.stop(0);
        }
        closeInfo(dialog);
        contextMenu(6, 1);
        dialog = awaitInfoDialog();
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void alarmSoundFromTheContextMenu() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(3, 2);
        assertEquals(4, other.getIntExtra("com.pelririx.ostspidermansongs.SetRingtoneService.RINGTONE_TYPE", 0));
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(other);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void managerExpandsThenLoadsAndTheScreenTakesEach() {
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio206403_PlaylistManager.getStatus(app));
        Playlist expanded = service.getPlaylist();
        assertSame(Audio206403_PlaylistManager.getCurrentPlaylist(), expanded);
        assertEquals(3, expanded.size());
        assertTrue(app.getFileStreamPath("Audio206403_playlist.json").exists());

        Intent load = new Intent(PM + "action.LOAD", null, app, Audio206403_PlaylistManager.class);
        app.startService(load.putExtra(X + "FILENAME", "Audio206403_playlist.json").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        runServices();
        Playlist loaded = Audio206403_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != expanded);
        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(2), ((PlaylistAdapter) recycler().getAdapter()).getItem(2));
        assertEquals(PlaylistStatus.SAVED, Audio206403_PlaylistManager.getStatus(app));
    }

    @Test
    public void rotationKeepsPlaybackAndTheInfoDialog() throws Exception {
        click(R.id.next);
        contextMenu(6, 1);
        awaitInfoDialog();
        controller.recreate();
        screen = controller.get();
        runServices();
        assertEquals("Rooftop Chase", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertTrue(screen.showingTrackInfo);
        // Android shows a managed dialog again itself; Robolectric keeps them apart, so the test does.
        screen.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(screen, dialog.getOwnerActivity());
        assertEquals("Rooftop Chase", text(dialog, R.id.title_text));
        assertEquals(3, recycler().getAdapter().getItemCount());
    }
}
