/*
 * Tests how Playlist builds its rows, moves through its play order and loads from a file. The
 * build helper turns file names into a playlist: an entry starting with http is typed "playlist"
 * and any other "asset", and the texts t0, t1 and so on fill both text arrays. One test serves an
 * M3U list from a local HTTP server to check that playlist entries are fetched and expanded in
 * place at build time. The other tests need no network.
 */
package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist build(String... files) {
        String[] texts = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            texts[i] = "t" + i;
            // E.g. build("intro.mp3", base + "/list.m3u") gives the types {"asset", "playlist"}.
            types[i] = files[i].startsWith("http") ? "playlist" : "asset";
        }
        return new Playlist.PlaylistBuilder("id", "title").addTracks(files, texts, texts, types).build();
    }

    @Test
    public void playlistEntriesExpandIntoTheTracksOfTheirList() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // A header line and two URLs with a blank line between; the expected size of 3 (intro
            // plus a and b) shows the header and blank line add no rows.
            byte[] body = "#EXTM3U\nhttp://127.0.0.1/a.mp3\n\nhttp://127.0.0.1/b.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist playlist = build("intro.mp3", base + "/list.m3u");
            assertEquals(3, playlist.size());
            assertEquals("http://127.0.0.1/b.mp3", playlist.getUri(2));
            assertTrue(playlist.getItem(2).isDownloadable());
            // The server has no handler for this path and answers 404, and building a playlist
            // around it must yield null.
            assertNull(build(base + "/missing.m3u"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void playOrderWrapsAndShuffleLeavesTheRows() {
        Playlist playlist = build("a", "b", "c");
        // From index 0, previous wraps to the last row, 2, and a manual advance from 2 wraps back
        // to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // Shuffle changes only the play order: row 1 still holds "b", and a playlist has the same
        // order as itself.
        playlist.shuffle();
        assertEquals("b", playlist.getUri(1));
        assertTrue(playlist.hasSameOrder(playlist));
        // Index 3 is one past the last of three rows, and getItem returns null there rather than
        // throwing.
        assertNull(playlist.getItem(3));
    }

    @Test
    public void aDamagedFileFailsToLoad() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; the file holds JSON that is cut off.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            file.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            // Besides throwing, load leaves the file object flagged as failed.
            assertTrue(file.hasFailed());
        }
    }
}
