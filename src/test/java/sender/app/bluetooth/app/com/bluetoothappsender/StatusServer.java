package sender.app.bluetooth.app.com.bluetoothappsender;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The status and tracker server on loopback: answers the status request with the ad setup (that of
 * stubs/status.json unless a test sets another) and keeps each request. It points the app's "server"
 * setting at itself, so make it before the app is created (in @BeforeClass).
 */
final class StatusServer extends Dispatcher {
    /**
     * Every request is kept in arrival order; take removes them.
     */
    final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();
    /**
     * Volatile: written by the test thread and read on MockWebServer's dispatch thread.
     */
    volatile String status;
    private final MockWebServer server = new MockWebServer();

    StatusServer() throws IOException {
        // Hides MockWebServer's per-request logging.
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        // A relative path, so tests must run from the module root.
        status = new String(Files.readAllBytes(Paths.get("stubs/status.json")), "UTF-8");
        server.setDispatcher(this);
        // Port 0 takes a free port on loopback.
        server.start(InetAddress.getLoopbackAddress(), 0);
        // The app reads this property; it must be set before the app is created.
        System.setProperty("server", "http://" + server.getHostName() + ":" + server.getPort());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        // Any other path, such as the tracker, gets an empty 200.
        return request.getPath().startsWith("/status.php") ? new MockResponse().setBody(status) : new MockResponse();
    }

    /** The next request whose path starts with the given one, waiting for it a few seconds. */
    RecordedRequest take(String path) throws InterruptedException {
        // Requests to other paths are taken and dropped while searching. Each wait is up to 5 s,
        // and the search stops when a wait gets nothing.
        for (RecordedRequest request; (request = requests.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (request.getPath().startsWith(path)) return request;
        }
        throw new AssertionError("no request to " + path);
    }

    void stop() throws IOException {
        server.shutdown();
    }
}
