package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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

import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class Audio198005Test {
    private static final String FOLDER = "Audio198005/playlist_671527_645423_198005";
    private static final String PM = "com.pelririx.ostspidermansongs.Audio198005.PlaylistManager.";
    private static final String EXTRA = "com.pelririx.ostspidermansongs.PlaylistManager.extra.";

    private Application app;
    private AudioService service;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the screen from the launcher, as a user does, and plays the host's part for the service. */
    private ActivityController<Audio198005> open() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        ActivityController<Audio198005> controller =
                Robolectric.buildActivity(Audio198005.class, shadowOf(launcher).getNextStartedActivity()).setup();
        runServices();
        return controller;
    }

    /** Runs the AudioService intents that the screen started. */
    private void runServices() {
        ShadowLooper.idleMainLooper();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static String text(Audio198005 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(Audio198005 screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Waits for a background task's result to reach the main thread. */
    private static Dialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static RoboMenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** Hands the screen a playlist with one live stream, as the playlist manager does. */
    private void loadStreamPlaylist(String url) {
        Playlist playlist = new Playlist.PlaylistBuilder(FOLDER, "t").addTracks(new String[] {url},
                new String[] {"Radio"}, new String[] {"Live"}, new String[] {"stream"}).build();
        Audio198005_PlaylistManager.setCurrentPlaylist(playlist);
        app.sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        ShadowLooper.idleMainLooper();
    }

    private String serveStatusPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>5,1,9,100,4,128,Band - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
    }

    private void allowWriteSettings(int mode) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void opensListsTracksAndPlaysTheFirst() {
        Audio198005 screen = open().get();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(service.isPlaying());
        assertEquals("Main Theme", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        Audio198005 screen = open().get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        runServices();
        assertEquals("End Credits", service.getNowPlayingText());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void controlsActOnTheServiceAndShowItsState() {
        Audio198005 screen = open().get();
        click(screen, R.id.pause);
        runServices();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        runServices();
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.next);
        runServices();
        assertEquals("End Credits", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        runServices();
        assertEquals("Main Theme", service.getNowPlayingText());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        Audio198005 screen = open().get();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheCurrentTrackAndGoToCurrentAnswers() {
        Audio198005 screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Main Theme", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheState() {
        ActivityController<Audio198005> controller = open();
        click(controller.get(), R.id.next);
        runServices();
        controller.recreate();
        runServices();
        Audio198005 screen = controller.get();
        assertEquals("End Credits", text(screen, R.id.track_title));
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfAnAssetTrack() throws Exception {
        Audio198005 screen = open().get();
        screen.onContextItemSelected(contextItem(6, 0));
        Dialog dialog = awaitDialog();
        assertEquals("Main Theme", text(dialog, R.id.title_text));
        assertEquals("The opening theme", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        Audio198005 screen = open().get();
        loadStreamPlaylist(serveStatusPage());
        screen.onContextItemSelected(contextItem(6, 0));
        Dialog dialog = awaitDialog();
        String title = text(dialog, R.id.title_text);
        assertTrue(title, title.startsWith("Radio") && title.endsWith("Band - Song"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains("Online") && status.contains("Listeners: 5 (4 unique)")
                && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void unreachableStatusPageClosesTheDialogWithItsError() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        Audio198005 screen = open().get();
        loadStreamPlaylist("http://127.0.0.1:" + port + "/");
        screen.onContextItemSelected(contextItem(6, 0));
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(app.getString(R.string.metadata_error_code_could_not_connect), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void ringtoneFromTheContextMenuBecomesTheDefault() {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio198005 screen = open().get();
        screen.onContextItemSelected(contextItem(1, 1));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void ringtoneIsRefusedForALiveStream() {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio198005 screen = open().get();
        loadStreamPlaylist("http://127.0.0.1:1/");
        screen.onContextItemSelected(contextItem(1, 0));
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWriteSettingsTheDialogAsksForIt() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio198005 screen = open().get();
        screen.onContextItemSelected(contextItem(1, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    private Intent managerIntent(String action) {
        return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", "Audio198005_playlist.json");
    }

    /** Expands the screen's arrays through the manager, seeded as the screen seeds it. */
    private Audio198005_PlaylistManager expand() {
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.playlistId = FOLDER;
        Audio198005_PlaylistManager.setCurrentPlaylist(seed.build());
        Audio198005_PlaylistManager manager = Robolectric.buildService(Audio198005_PlaylistManager.class).create().get();
        manager.onHandleIntent(managerIntent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio198005_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio198005_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio198005_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio198005_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        ShadowLooper.idleMainLooper();
        return manager;
    }

    @Test
    public void expandThenLoadGivesBackTheSameList() {
        Audio198005 screen = open().get();
        Audio198005_PlaylistManager manager = expand();
        Playlist expanded = Audio198005_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audio198005_PlaylistManager.getStatus(app));
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("End Credits", ((PlaylistAdapter) recycler.getAdapter()).getItem(1).title);

        expanded.setCurrentIndex(1);
        manager.onHandleIntent(managerIntent("SAVE"));
        Audio198005_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(managerIntent("LOAD"));
        Playlist loaded = Audio198005_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio198005_PlaylistManager.getStatus(app));
        assertEquals(FOLDER, loaded.folder);
        assertEquals("The closing music", loaded.getItem(1).description);
        assertEquals(1, loaded.getCurrentIndex());
        ShadowLooper.idleMainLooper();
        assertEquals(loaded.getItem(0), ((PlaylistAdapter) recycler.getAdapter()).getItem(0));
    }

    @Test
    public void staleFileIsNotLoadedAndTheScreenExpandsAgain() throws InterruptedException {
        Audio198005 screen = open().get();
        Audio198005_PlaylistManager manager = expand();
        Thread.sleep(5);
        while (shadowOf(app).getNextStartedService() != null) {
        }
        manager.onHandleIntent(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        ShadowLooper.idleMainLooper();
        assertEquals(PlaylistStatus.STALE, Audio198005_PlaylistManager.getStatus(app));
        assertEquals(PM + "action.EXPAND", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void cancelledExpandReportsCancelledExpanding() {
        open();
        Audio198005_PlaylistManager manager = Robolectric.buildService(Audio198005_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        Audio198005_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(FOLDER, "t").build());
        manager.onHandleIntent(managerIntent("EXPAND"));
        String status = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((PM + "broadcast.ERROR").equals(sent.getAction()) && status == null) {
                status = sent.getStringExtra(EXTRA + "STATUS");
            }
        }
        assertEquals("CANCELLED_EXPANDING", status);
    }
}
