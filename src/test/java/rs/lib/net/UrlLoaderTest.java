/*
 * Runs UrlLoader against a real HTTP server on loopback that serves BODY at /data.json and answers
 * 404 for any other path. Each test loads one URL and collects the loader's completion or error
 * event, which must arrive on the main looper. It also checks that Log2.runningDownloadCount is
 * back at its starting value afterwards. InternetAccessLock is a shared static, so tearDown
 * unlocks it for the next test.
 */
package rs.lib.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.LoadError;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class UrlLoaderTest {

    private static final byte[] BODY = "{\"ok\":true}".getBytes();

    private HttpServer myServer;
    private String myBaseUrl;
    /**
     * Filled by the listener on the main looper; load polls it to know when a final event has
     * arrived.
     */
    private final List<LoaderEvent> myEvents = new ArrayList<LoaderEvent>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, so parallel runs do not collide.
        myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        myServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/data.json");
                // In HttpServer a response length of -1 means no body follows, which suits the
                // 404.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
                OutputStream os = exchange.getResponseBody();
                if (found) os.write(BODY);
                // Closing the body stream completes the exchange; without it the client would
                // wait.
                os.close();
            }
        });
        myServer.start();
        // The real port is known only after binding, so the base URL is built from the server's
        // address.
        myBaseUrl = "http://127.0.0.1:" + myServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        myServer.stop(0);
        // Unlocks the static lock so a test that locked it does not make later tests fail.
        InternetAccessLock.setLocked(false);
    }

    @Test
    public void loadsTheBodyAndReportsCompleteOnTheCreatingThread() throws Exception {
        // The count is saved first so that the check after the load shows each started download
        // was counted back down.
        int running = Log2.runningDownloadCount;
        UrlLoader loader = load("/data.json");
        assertEquals("onLoaderComplete", last().getType());
        assertArrayEquals(BODY, loader.getData());
        assertEquals(running, Log2.runningDownloadCount);
    }

    @Test
    public void httpErrorIsReportedAsIoError() throws Exception {
        int running = Log2.runningDownloadCount;
        load("/missing");
        LoaderEvent e = last();
        assertEquals("onLoaderIOError", e.getType());
        // The 404 status has to appear in the reported error message.
        assertTrue(e.getError().getMessage().contains("404"));
        assertEquals(running, Log2.runningDownloadCount);
    }

    @Test
    public void lockedInternetGivesLockErrorWithoutRequestAndFreesTheCount() throws Exception {
        InternetAccessLock.setLocked(true);
        int running = Log2.runningDownloadCount;
        load("/data.json");
        LoaderEvent e = last();
        assertEquals("onLoaderIOError", e.getType());
        // The locked case reports a LoadError with its own id rather than a network failure.
        assertEquals("internetAccessLocked", ((LoadError) e.getError()).getId());
        assertEquals(running, Log2.runningDownloadCount);
    }

    /** Loads the path and runs the main looper until a final event arrives. */
    private UrlLoader load(String path) throws InterruptedException {
        // Idles the main looper every 10 ms so that events posted from the loader thread get
        // delivered, and gives up after 10 seconds. If nothing arrived, last() then fails on an
        // empty list.
        UrlLoader loader = new UrlLoader();
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(Event e) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                myEvents.add((LoaderEvent) e);
            }
        };
        loader.addEventListener("onLoaderComplete", listener);
        loader.addEventListener("onLoaderIOError", listener);
        loader.load(myBaseUrl + path);
        long deadline = System.currentTimeMillis() + 10000;
        while (myEvents.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The count is lowered after the last event, on the loader thread.
        Thread.sleep(100);
        return loader;
    }

    private LoaderEvent last() {
        // Exactly one event is expected, so a loader that sent both completion and error would
        // fail here.
        assertEquals(1, myEvents.size());
        return myEvents.get(0);
    }
}
