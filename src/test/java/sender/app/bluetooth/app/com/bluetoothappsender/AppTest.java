package sender.app.bluetooth.app.com.bluetoothappsender;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app as the host starts it, with the status and tracker server; the tests play the user and the other phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    static StatusServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new StatusServer();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.stop();
    }

    /** Starts the app's main screen as the host does. */
    static MainActivity start() {
        // setup drives create, start, resume and makes the activity visible, as a launch would.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until done holds, for 10 seconds at the most. */
    static void waitFor(BooleanSupplier done) {
        // Deadline of 10000 ms. The looper is idled before the first check, so work already posted
        // can pass without a sleep.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Checked after the condition, so the last idle before the deadline still counts.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Lets background threads such as network and Bluetooth make progress between
                // idles.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AlertDialog waitForDialog(int title) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        // The title is matched, not just any dialog, because an earlier dialog stays the latest
        // one until a new one shows.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the button's handler and what it posts before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OK on the "other device" dialog with the Bluetooth adapter on: the receive server starts. */
    static void bluetoothOn() {
        // The adapter must be on before OK; otherwise the app asks to enable it instead of
        // starting the receive server.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        click(waitForDialog(R.string.other_device_title), AlertDialog.BUTTON_NEUTRAL);
    }

    /** Installs an app with the given label whose APK is a file of the given bytes. */
    static void install(String packageName, String label, byte[] apk) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // sourceDir points at this file, so the app reads these exact bytes as the APK.
        File file = File.createTempFile(packageName, ".apk");
        Files.write(file.toPath(), apk);
        info.applicationInfo.sourceDir = file.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads only the rows the ListView has laid out as children.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
