/*
 * Tests that HtmlFetchTask fetches a stream's status page and hands it to its listener, and that
 * TrackInfo2.parse rejects pages of another form. Each fetch test starts the task against a local
 * endpoint, then idles the Robolectric main looper until the callbacks arrive. The callbacks are
 * collected in order in the shared events list. The last test calls the parser directly.
 */
package com.pelririx.ostspidermansongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Filled by listener callbacks, which run on the test thread each time the main looper is
     * idled.
     */
    private final List<Object> events = new ArrayList<>();

    private void awaitEvents(int count) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds. Each round runs the work the background
        // fetch posted to the main looper.
        for (int i = 0; i < 1000 && events.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The list is the failure message, so a wrong count shows what did arrive; extra events
        // fail too.
        assertEquals(events.toString(), count, events.size());
    }

    @Test
    public void statusPageOfTheStreamReachesTheListenerParsed() throws Exception {
        // The fields map as current 12, status 1, peak 40, max 100, unique 9, bitrate 128, with
        // the rest as the title.
        String page = "<html><body>12,1,40,100,9,128,Band, The - Song</body></html>";
        List<String> asked = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records the path and User-Agent so the request the task really sent can be checked
            // afterwards.
            asked.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            new HtmlFetchTask(new TrackInfoTask.Listener() {
                @Override
                public void onHtmlReady(String html) {
                    events.add(html);
                }

                @Override
                public void onTrackInfoReady(TrackInfo2 info) {
                    events.add(info);
                }
            }).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream");
            // Expects the raw HTML first, then the parsed info.
            awaitEvents(2);
        } finally {
            server.stop(0);
        }
        // The task was given the path "/;stream" but asked for "/7.html" with a Mozilla agent.
        assertTrue(asked.toString(), asked.get(0).startsWith("/7.html Mozilla"));
        assertEquals(page, events.get(0));
        TrackInfo2 info = (TrackInfo2) events.get(1);
        // The title keeps its own comma, so only the first six fields are split off.
        assertEquals("Band, The - Song", info.getSongTitle());
        assertEquals(1, info.status);
        assertEquals(12, info.currentListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void unreachableStreamIsReportedWithItsUrlThenEmptyInfo() throws Exception {
        int port;
        // Binding and closing the socket yields a port nothing listens on, so the connection
        // fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/";
        new HtmlFetchTask(new DownloadCallbacks.DownloadListener() {
            @Override
            public void onResult(TrackInfo2 info) {
                events.add(info);
            }

            @Override
            public void onError(String failedUrl, int code) {
                events.add(failedUrl + " " + code);
            }
        }).execute(url);
        awaitEvents(2);
        // The error arrives first, carrying the URL and code, and the result follows.
        assertEquals(url + " " + ResourceReader.ERROR_COULD_NOT_CONNECT, events.get(0));
        // assertSame checks that the empty info is one shared instance.
        assertSame(TrackInfo2.empty(), events.get(1));
    }

    @Test
    public void pagesOfAnotherFormAreNotParsed() {
        assertNull(TrackInfo2.parse("<html><body>Not found</body></html>"));
        // A non-numeric field ("x") rejects the whole page rather than a single value.
        assertNull(TrackInfo2.parse("<html><body>1,1,x,4,5,6,Song</body></html>"));
        assertNull(TrackInfo2.parse(null));
    }
}
