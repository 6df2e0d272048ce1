/*
 * Checks that one start followed by a visit to the device screen sends three tracker hits, each
 * with site id 18: a download hit, a hit for the root screen and a hit for the bluetoothsend
 * screen.
 */
package sender.app.bluetooth.app.com.bluetoothappsender;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import okhttp3.HttpUrl;

/** The app download and each screen view reach the tracker URL with the site id. */
public class TrackingTest extends AppTest {

    @Test
    public void downloadAndScreenViewsReachTheTracker() throws Exception {
        MainActivity activity = start();
        bluetoothOn();
        activity.findViewById(R.id.button).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof BluetoothSend);
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // take skips requests to other paths, such as the status request, until a tracker hit
            // arrives.
            HttpUrl hit = server.take("/w/piwik.php").getRequestUrl();
            assertEquals("18", hit.queryParameter("idsite"));
            // A hit with a download parameter counts as "download"; any other hit counts by its
            // url parameter, and the set ignores the order of arrival.
            urls.add(hit.queryParameter("download") != null ? "download" : hit.queryParameter("url"));
        }
        String app = "http://" + activity.getPackageName();
        assertEquals(new HashSet<>(Arrays.asList("download", app + "/", app + "/bluetoothsend")), urls);
    }
}
