package sender.app.bluetooth.app.com.bluetoothappsender;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The status and tracker server on loopback: answers the status request with the ad setup (that of
 * stubs/status.json unless a test sets another) and keeps each request for the test to read. The
 * "server" setting points the app at it; call start() before the app is created (in @BeforeClass).
 */
final class StatusServer extends Dispatcher {
    static final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();
    static volatile String status;
    private static MockWebServer server;

    static synchronized void start() throws IOException {
        if (server != null) return;
        status = new String(Files.readAllBytes(Paths.get("stubs/status.json")), "UTF-8");
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server = new MockWebServer();
        server.setDispatcher(new StatusServer());
        server.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("server", "http://" + server.getHostName() + ":" + server.getPort());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        return request.getPath().startsWith("/status.php") ? new MockResponse().setBody(status) : new MockResponse();
    }
}
