package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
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
import java.net.ServerSocket;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio206398Test {
    private static final String PM = "com.pelririx.ostspidermansongs.Audio206398.PlaylistManager.";
    private static final String EX = "com.pelririx.ostspidermansongs.PlaylistManager.extra.";
    private Application app;
    private AudioService service;
    private final List<Intent> others = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Opens the screen from the launcher (row 4) and plays the host's part for the service. */
    private ActivityController<Audio206398> open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 4, 4);
        ActivityController<Audio206398> controller =
                Robolectric.buildActivity(Audio206398.class, shadowOf(launcher).getNextStartedActivity()).setup();
        runServices();
        return controller;
    }

    /** Runs the AudioService intents; keeps the other started services for the test. */
    private void runServices() {
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, 1);
            } else {
                others.add(started);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private void click(Audio206398 screen, int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private boolean context(Audio206398 screen, int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }

    /** Asks for track info on row index and waits for the info dialog; gives its title and stream text. */
    private String info(Audio206398 screen, int index) throws InterruptedException {
        // Robolectric's showDialog prepares a dialog only when it creates it.
        screen.removeDialog(2);
        context(screen, 6, index);
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
    }

    private void manager(Intent intent) {
        Robolectric.buildService(Audio206398_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        runServices();
    }

    @Test
    public void listsAutostartsAndTheControlsDriveTheService() {
        ActivityController<Audio206398> controller = open();
        Audio206398 screen = controller.get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        // S3: a stopped service starts track 0 on a fresh launch.
        assertEquals("Morning Song", service.getNowPlayingText());

        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();
        assertEquals("Evening Walk", service.getNowPlayingText());
        assertEquals("Evening Walk", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        click(screen, R.id.next);
        assertEquals("Night Drive", service.getNowPlayingText());
        click(screen, R.id.prev);
        assertEquals("Evening Walk", service.getNowPlayingText());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getPosition());

        // Rotation keeps the playing track and does not autostart again.
        controller.recreate();
        runServices();
        assertEquals("Evening Walk", service.getNowPlayingText());
        assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        Audio206398 screen = open().get();
        SharedPreferences prefs = app.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", 0);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void sharesThePlayingTrackAndARow() {
        Audio206398 screen = open().get();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Morning Song", sent(screen));
        assertTrue(context(screen, 4, 2));
        assertEquals("Listening to Night Drive", sent(screen));
    }

    private String sent(Audio206398 screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void trackInfoForAnAssetAndALiveStream() throws Exception {
        Audio206398 screen = open().get();
        assertEquals("Evening Walk|", info(screen, 1));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ServerSocket socket = new ServerSocket(0);
        int closed = socket.getLocalPort();
        socket.close();
        try {
            // The app hands a loaded playlist to the screen through the manager's slot and broadcast.
            Audio206398_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("radio", "Radio").addTracks(
                    new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/;stream", "http://127.0.0.1:" + closed + "/"},
                    new String[] {"Live", "Gone"}, new String[] {"On air", "Off air"}, new String[] {"stream", "stream"}).build());
            app.sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED")
                    .addCategory(Intent.CATEGORY_DEFAULT));
            runServices();
            String sep = System.getProperty("line.separator");
            assertEquals(String.join(sep, "Live", "", "Band - Song|Online", "Listeners: 12 (9 unique)",
                    "Peak listeners: 40", "Maximum listeners: 100", "Bitrate: 128 kbps"), info(screen, 0));
            // An unreachable stream still opens the info, with the item's title only.
            assertEquals("Gone|", info(screen, 1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmFromTheContextMenu() {
        Audio206398 screen = open().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Groups 1-3 of the context menu: ringtone, notification and alarm sound.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            others.clear();
            context(screen, group, group - 1);
            runServices();
            Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(others.get(0));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
    }

    @Test
    public void managerExpandsSavesAndLoadsForTheScreen() {
        open();
        Audio206398_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio206398/playlist_671527_645423_206398", null).build());
        manager(new Intent(PM + "action.EXPAND")
                .putExtra(EX + "FILES_RES_ID", R.array.Audio206398_track_files)
                .putExtra(EX + "TITLES_RES_ID", R.array.Audio206398_track_titles)
                .putExtra(EX + "DESCRIPTIONS_RES_ID", R.array.Audio206398_track_descriptions)
                .putExtra(EX + "TRACK_TYPES_RES_ID", R.array.Audio206398_track_types)
                .putExtra(EX + "FILENAME", "Audio206398_playlist.json")
                .putExtra(EX + "SAVE_AFTER_EXPANDING", true));
        Playlist expanded = Audio206398_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertTrue(service.getPlaylist() == expanded);

        manager(new Intent(PM + "action.LOAD")
                .putExtra(EX + "FILENAME", "Audio206398_playlist.json")
                .putExtra(EX + "MAX_AGE_MILLISECS", 86400000L));
        Playlist loaded = Audio206398_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != expanded);
        assertEquals("Night Drive", loaded.getItem(2).title);
        assertTrue(service.getPlaylist() == loaded);
        // The screen saves what it adopted.
        assertEquals(PM + "action.SAVE", others.get(others.size() - 1).getAction());
    }
}
