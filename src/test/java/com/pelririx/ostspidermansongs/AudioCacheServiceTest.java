/*
 * Drives AudioCacheService through its start commands against a local HTTP server, then checks the
 * cache records, files and broadcasts that result. Each test sends an action intent straight to
 * onStartCommand. It then plays the system's part by running the worker service the cache asked to
 * start, and polls until the expected state or broadcast appears. The server answers any path
 * ending in .mp3 with five audio bytes and everything else with an HTML page. That split lets one
 * test reach a successful download and another the content-type refusal. Each test gets a new
 * server and a new service.
 */
package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.pelririx.ostspidermansongs.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of the service's action, extra and broadcast names; start and sent append the
     * rest, e.g. "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.pelririx.ostspidermansongs.";
    /**
     * The exact body served for .mp3 paths, compared byte for byte with the cached file.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path decides the reply: "/track.mp3" gets AUDIO typed audio/mpeg, while
            // "/page" gets the HTML body typed text/html.
            boolean audio = exchange.getRequestURI().getPath().endsWith(".mp3");
            byte[] body = audio ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            // The real length is passed, so the reply carries a fixed Content-Length rather than a
            // chunked body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Built through Robolectric so onCreate runs before any command; every command goes to
        // this one instance, so its in-memory records carry over between commands.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * E.g. start("DOWNLOAD", "FROM_URI", uri) sends action prefix + "AudioCache.action.DOWNLOAD"
     * with string extra prefix + "extra.FROM_URI"; flags 0 and start id 1 are fixed.
     */
    private void start(String action, String extra, String value) {
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Runs the next service that the cache started, as the host would. */
    private void runNext(Class<? extends Service> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // The next started intent must name the expected worker class, or the test fails here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The started intent is handed to the new service, so the worker sees the extras the cache
        // put on it; startCommand then runs it.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about 5 s in all, idling the main looper each
     * round so results posted back to the main thread get delivered; the final assert fails the
     * test if done never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent sent(String action) {
        // Returns the first matching broadcast sent so far, or null. The list keeps older
        // broadcasts, so a test that waits twice for one action must clear it in between.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void downloadLandsInTheCacheAndDeleteRemovesIt() throws Exception {
        String uri = base + "/track.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);
        // The download finishes off the test's flow, so the state is polled rather than checked
        // right after runNext.
        await(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);
        File file = new File(cache.getPath(uri));
        assertTrue(cache.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        // DELETE starts no worker here; the test waits for the DELETED broadcast, then checks that
        // the file and record are gone and that the broadcast names the URI.
        start("DELETE", "FROM_URI", uri);
        await(() -> sent("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(uri, sent("DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        // No .mp3 suffix, so the server answers text/html; the item must end in ERROR with no file
        // at its path and an error message that names the content type.
        String uri = base + "/page";
        start("DOWNLOAD", "FROM_URI", uri);
        runNext(FileDownloader.class);
        await(() -> cache.getStatus(uri) == CacheState.ERROR);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertTrue(sent("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void savedIndexLoadsBackWithItsRecords() throws Exception {
        String uri = base + "/track.mp3";
        // The first load runs before anything is saved under this name: LOADED still arrives, and
        // the URI is unknown.
        start("LOAD_CACHE", "FILENAME", "index.dat");
        runNext(AudioCacheLoader.class);
        await(() -> sent("LOADED") != null);
        assertFalse(cache.contains(uri));

        // Distinct values for path, availability, progress and state, so the round trip can be
        // checked field by field.
        cache.setPath(uri, "/music/track.mp3");
        cache.setAvailable(uri, true);
        cache.setProgressStatus(uri, 42, CacheState.PAUSED);
        start("SAVE_CACHE", "FILENAME", "index.dat");
        runNext(AudioCacheSaver.class);
        await(() -> sent("SAVED") != null);

        // Overwrites progress and state after the save, so the final checks pass only if the
        // values came back from index.dat.
        cache.setProgressStatus(uri, 0, CacheState.STOPPED);
        // Drops the first LOADED broadcast; otherwise sent("LOADED") would match at once, before
        // the second load ran.
        shadowOf(app).clearBroadcastIntents();
        start("LOAD_CACHE", "FILENAME", "index.dat");
        runNext(AudioCacheLoader.class);
        await(() -> sent("LOADED") != null);
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheState.PAUSED, item.state);
        assertEquals(42, item.progress);
        assertTrue(item.available);
        assertEquals("/music/track.mp3", item.path);
    }
}
