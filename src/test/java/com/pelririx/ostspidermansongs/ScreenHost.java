/*
 * Stands in for the Android system around one audio screen activity. The constructor registers a
 * single AudioService instance as the binder the screen gets, and open reaches the screen through
 * the launcher's list row. After every user action, runServices drains the queue of started
 * services. AudioService starts go to the shared instance, while the screen's playlist manager and
 * the ringtone service run only when their flags are set. Everything else is kept in others for
 * last to inspect. Manager methods are reached by reflection, and extra helpers provide a local
 * status page, a closed URL and storage and write-settings switches.
 */
package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Hosts one audio screen in a test: opens it from the launcher and plays the system's part for its services. */
final class ScreenHost<A extends Activity> {
    /** The prefix of the playlist managers' extras. */
    static final String EXTRA = "com.pelririx.ostspidermansongs.PlaylistManager.extra.";

    /**
     * Its shadow records the services, activities and broadcasts started or sent during the test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen binds to this instance and runServices feeds it every AudioService start, so both
     * paths act on one player state.
     */
    final AudioService service;
    /** Started service intents that runServices did not run, in order. */
    final List<Intent> others = new ArrayList<>();
    /** Whether runServices runs the screen's PlaylistManager. */
    boolean runsManager;
    /** Whether runServices runs SetRingtoneService. */
    boolean runsRingtones;
    ActivityController<A> controller;
    private final Class<A> screenClass;
    private final Class<? extends IntentService> manager;
    private final int row;
    /**
     * For a screen class X this is X's full name + ".PlaylistManager."; managerIntent appends
     * "action." and loadPlaylist appends "broadcast.".
     */
    private final String pm;
    private HttpServer server;

    /** Builds the AudioService the screen binds to; every track plays for one minute. */
    ScreenHost(Class<A> screenClass, Class<? extends IntentService> manager, int row) {
        this.screenClass = screenClass;
        this.manager = manager;
        this.row = row;
        this.pm = screenClass.getName() + ".PlaylistManager.";
        // The provider is static shadow state, so it also covers players created later by the
        // service.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Makes a bind to AudioService return this instance's binder, so the screen and the test
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Opens the screen from its launcher row, as a user does, and runs the services it started. */
    ActivityController<A> open() {
        // A new launcher each time, so reopen goes through the same path as the first open.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, row, row);
        // Built from the intent the launcher started, so the screen gets the extras the launcher
        // set; setup runs the lifecycle through to resume.
        controller = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup();
        runServices();
        return controller;
    }

    /** Closes the screen and opens it again from the launcher, as a user does. */
    ActivityController<A> reopen() {
        // The screen goes down through pause, stop and destroy before it is opened again.
        controller.pause().stop().destroy();
        return open();
    }

    /** The screen shown now. */
    A screen() {
        return controller.get();
    }

    /** Runs the service intents started so far, as the system would; keeps those it does not run in others. */
    void runServices() {
        // Idles first so that starts the screen posted to the main thread are queued before
        // draining.
        ShadowLooper.idleMainLooper();
        // Idles after each intent because running one may start more services; the loop ends only
        // when the queue is empty.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            } else if (runsManager && name.equals(manager.getName())) {
                runManager(started);
            } else if (runsRingtones && name.equals(SetRingtoneService.class.getName())) {
                runRingtone(started);
            } else {
                others.add(started);
            }
        }
    }

    /** The last intent in others that was started for the given service. */
    Intent last(Class<?> serviceClass) {
        // Keeps overwriting, so the last match wins; null if there is none.
        Intent found = null;
        for (Intent intent : others) {
            if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    /** Runs intent on a new instance of the screen's PlaylistManager (its onHandleIntent is protected). */
    void runManager(Intent intent) {
        // A new manager for each intent, built with that intent, as the system does for each
        // start.
        callManager(Robolectric.buildService(manager, intent).create().get(), "onHandleIntent", Intent.class, intent);
    }

    /** Runs intent on a new SetRingtoneService. */
    static void runRingtone(Intent intent) {
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
    }

    /** An intent of the given action for the screen's PlaylistManager, naming the screen's playlist file. */
    Intent managerIntent(String action) {
        // The explicit component targets the manager class; for a screen class named S the file
        // name is S_playlist.json.
        return new Intent(pm + "action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", screenClass.getSimpleName() + "_playlist.json");
    }

    /** Hands the screen a playlist as its manager does: in the manager's slot, then the PLAYLIST_LOADED broadcast. */
    void loadPlaylist(Playlist playlist) {
        // The playlist is stored before the broadcast is sent, so a receiver that reads it on
        // PLAYLIST_LOADED finds it; the null target calls the static method.
        callManager(null, "setCurrentPlaylist", Playlist.class, playlist);
        // The DEFAULT category is needed to match receiver filters that declare it; the idle then
        // delivers the broadcast.
        app.sendBroadcast(new Intent(pm + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        ShadowLooper.idleMainLooper();
    }

    /** Calls the manager class's method of the given name on target (null for a static one). */
    private void callManager(Object target, String name, Class<?> type, Object arg) {
        try {
            // getDeclaredMethod finds only methods declared on the manager class itself, and only
            // with this exact parameter type.
            Method method = manager.getDeclaredMethod(name, type);
            method.setAccessible(true);
            method.invoke(target, arg);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Unwraps the reflection wrapper so a test sees the manager's own runtime exception;
            // checked exceptions and errors are wrapped in IllegalStateException.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks a view of the screen and runs the services that started. */
    void click(int id) {
        screen().findViewById(id).performClick();
        runServices();
    }

    /** Picks an options-menu item and runs the services that started. */
    void menu(int id) {
        screen().onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
    }

    /** Picks a row's context-menu item and runs the services that started; returns whether the screen took it. */
    boolean context(int group, int row) {
        // Calls the handler directly, so no context menu is shown; runServices runs even when the
        // screen declines the item.
        boolean handled = screen().onContextItemSelected(item(group, row));
        runServices();
        return handled;
    }

    /** A context-menu item: the action as its group id, the row as its item id. */
    static RoboMenuItem item(int group, int row) {
        // The constructor sets the item id, here the row; the group id carries the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    /** Drags the seek bar to the given position, as a user does. */
    void seek(int millis) {
        SeekBar seekBar = (SeekBar) screen().findViewById(R.id.seekbar);
        // fromUser true makes the listener take it as a user drag; the idle runs whatever work it
        // posted.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        ShadowLooper.idleMainLooper();
    }

    /** The text of a view of the screen. */
    String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /** The text of a view of a dialog. */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The screen's track list. */
    RecyclerView recycler() {
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    /** The preferences where the screens keep the shuffle and repeat modes. */
    SharedPreferences prefs() {
        // One preferences file for all screens, so the modes are shared between them.
        return app.getSharedPreferences("com.pelririx.ostspidermansongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The text the screen shared last; checks that it started a share. */
    String shared() {
        // getNextStartedActivity also consumes the intent; the check fails if it is not an
        // ACTION_SEND.
        Intent sent = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Idles the main thread until done holds, for up to 5 s; returns whether it holds. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of idle plus a 10 ms sleep; idling comes first, so work already posted runs
        // before the first sleep.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Idles the main thread until done holds, for up to 5 s, and fails if it does not. */
    static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue(waitFor(done));
    }

    /** Serves page as a stream's 7.html status page on 127.0.0.1; returns the server's root URL. */
    String serve(Supplier<String> page) throws IOException {
        // Port 0 picks a free port; page is called on every request, so a test can change the
        // answer between polls.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The root ends with a slash, so appending "7.html" reaches the handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Stops the status page server, if one was started. */
    void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The root URL of a 127.0.0.1 port that nothing listens on. */
    static String closedUrl() throws IOException {
        // Binds a free port and closes it on return, so no socket is left listening on that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** Mounts external storage and grants the given permissions. */
    void mountStorage(String... permissions) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(permissions);
    }

    /** Lets the app write system settings, or not. */
    void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies the op for this app's uid and package; MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
