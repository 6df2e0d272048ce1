/*
 * Drives the device list, sending and receiving through Robolectric's Bluetooth shadows. Each case
 * bonds a shadow device, starts MainActivity, switches Bluetooth on through the start dialog and
 * then taps a device or feeds the receive server. Sent bytes are read from the shadow socket's
 * output sink, and received bytes are written into an accepted socket's input feeder. The wire
 * format is the package name, ';', the byte count, ';' and then that many APK bytes, with nothing
 * between packages.
 */
package sender.app.bluetooth.app.com.bluetoothappsender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** The device list, send and receive; Robolectric's Bluetooth shadows are the other phone. */
public class BluetoothTest extends AppTest {
    /**
     * The service UUID the app connects to and listens on. The tests find the socket the app used
     * by asking the same device for a socket with this UUID.
     */
    private static final UUID APP = UUID.fromString("9bf8dd61-024a-45fa-ab52-c3c49841a6c1");

    private static BluetoothDevice device(String address, String name) {
        // The name is set on the shadow so the device list and the dialogs can show it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Starts the app with the device bonded, checks the given rows of the app list and opens the device list. */
    private static MainActivity deviceList(BluetoothDevice bonded, int... checkedRows) {
        // Bonded before start so the device is already known when the device list is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(bonded));
        MainActivity activity = start();
        bluetoothOn();
        ListView apps = activity.findViewById(R.id.lv_view);
        // Rows are positions in the app list, which is sorted by label, so row 0 is the label that
        // sorts first.
        for (int row : checkedRows) {
            apps.getChildAt(row).findViewById(R.id.send_app).performClick();
        }
        activity.findViewById(R.id.button).performClick();
        // The list may not exist yet right after the click, so this waits for both the view and
        // its first row.
        waitFor(() -> activity.findViewById(R.id.lv_bluetooth) != null && ((ListView) activity.findViewById(R.id.lv_bluetooth)).getChildCount() > 0);
        return activity;
    }

    private static void tapFirstDevice(MainActivity activity) {
        ListView devices = activity.findViewById(R.id.lv_bluetooth);
        // Item clicks go to the list's listener, so the tap starts the same connect-and-send path
        // a user's tap would.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
    }

    @Test
    public void deviceListShowsBondedAndFoundDevicesUntilDiscoveryEnds() {
        MainActivity activity = deviceList(device("00:11:22:33:44:01", "Bonded phone"));
        // A found device arrives the same way a real discovery result would, as an ACTION_FOUND
        // broadcast.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:02", "Found phone")));
        ListView devices = activity.findViewById(R.id.lv_bluetooth);
        waitFor(() -> devices.getChildCount() == 2);
        // Compared as sets because the order of bonded and found rows is not part of what is
        // checked.
        assertEquals(new HashSet<>(Arrays.asList("Bonded phone", "Found phone")), new HashSet<>(texts(devices, R.id.name)));
        assertEquals(new HashSet<>(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:02")), new HashSet<>(texts(devices, R.id.uuid)));
        View progress = activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Ending discovery must hide the progress bar, which stayed visible while discovery ran.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void tappingADeviceSendsEachSelectedApkAndOkOnSentShowsTheAppList() throws Exception {
        // "alpha-apk" is 9 bytes and "beta" is 4, which gives the counts in the expected stream
        // below.
        install("com.example.alpha", "Alpha", "alpha-apk".getBytes());
        install("com.example.beta", "Beta", "beta".getBytes());
        BluetoothDevice phone = device("00:11:22:33:44:01", "Other phone");
        // Rows 0 and 1 hold Alpha and Beta, and the expected stream has Alpha first, followed by
        // Beta.
        MainActivity activity = deviceList(phone, 0, 1);
        tapFirstDevice(activity);
        byte[] expected = "com.example.alpha;9;alpha-apkcom.example.beta;4;beta".getBytes();
        byte[] sent = new byte[expected.length];
        // readFully blocks until exactly expected.length bytes have been written, so a short send
        // fails the test here.
        new DataInputStream(shadowOf(phone.createRfcommSocketToServiceRecord(APP)).getOutputStreamSink()).readFully(sent);
        assertEquals(new String(expected), new String(sent));
        AlertDialog done = waitForDialog(R.string.datasend);
        // The success message names the device that received the apps.
        assertEquals(activity.getString(R.string.successfullysend, "Other phone"), shadowOf(done).getMessage().toString());
        click(done, AlertDialog.BUTTON_NEUTRAL);
        // After OK the app list fragment is shown again and no back stack entry is left behind.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MainActivityFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aFailedConnectionShowsTheErrorDialog() throws Exception {
        BluetoothDevice phone = device("00:11:22:33:44:01", "Other phone");
        MainActivity activity = deviceList(phone);
        BluetoothSocket socket = phone.createRfcommSocketToServiceRecord(APP);
        // The armed exception makes the app's connect fail, which must lead to the error dialog
        // instead of a send.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        tapFirstDevice(activity);
        waitForDialog(R.string.error);
    }

    @Test
    public void aConnectionLostWhileSendingShowsTheErrorDialog() throws Exception {
        install("com.example.alpha", "Alpha", "alpha-apk".getBytes());
        BluetoothDevice phone = device("00:11:22:33:44:01", "Other phone");
        MainActivity activity = deviceList(phone, 0);
        // A closed sink makes the app's writes fail partway through, which must end in the same
        // error dialog.
        shadowOf(phone.createRfcommSocketToServiceRecord(APP)).getOutputStreamSink().close();
        tapFirstDevice(activity);
        waitForDialog(R.string.error);
    }

    /** The other phone connects to the app's receive server; the socket it gets is connected, as accept's are. */
    private static BluetoothSocket incoming(MainActivity activity) throws IOException {
        // The receive server thread is read from the activity, and then the listening socket from
        // that thread.
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "socketThreadServer"), "mmServerSocket");
        // deviceConnected hands the next accept this socket, which stands for the other phone's
        // end.
        BluetoothSocket socket = shadowOf(server).deviceConnected(device("00:11:22:33:44:09", "Other phone"));
        socket.connect();
        return socket;
    }

    /** The other phone sends the bytes on a new connection, which is accepted; returns the "install?" dialog. */
    private static AlertDialog receive(MainActivity activity, String bytes, String last) throws IOException {
        BluetoothSocket socket = incoming(activity);
        // Whatever is written to the feeder is what the app reads, and closing it ends the app's
        // input stream.
        OutputStream other = shadowOf(socket).getInputStreamFeeder();
        other.write(bytes.getBytes());
        other.close();
        AlertDialog ask = waitForDialog(R.string.new_connection);
        // The "new connection" dialog names the connecting device; Yes starts reading.
        assertEquals(activity.getString(R.string.con_from, "Other phone"), shadowOf(ask).getMessage().toString());
        click(ask, AlertDialog.BUTTON_POSITIVE);
        // The last package's file shows that the whole stream has been handled, so the socket can
        // be closed.
        waitFor(() -> new File(new File(Environment.getExternalStorageDirectory(), "sendapp"), last).exists());
        socket.close();
        return waitForDialog(R.string.install);
    }

    @Test
    public void receivedAppsAreSavedWholeThenEachOpensTheInstallerAndOkDeletesIt() throws Exception {
        MainActivity activity = start();
        bluetoothOn();
        // Drops the discoverable request made at start, so the next started activity read below is
        // an installer intent.
        shadowOf(activity).clearNextStartedActivities();
        // Three packages in one read: the end of one and the head of the next arrive together.
        AlertDialog install = receive(activity, "a.b;3;xyz../x;2;zzc.d;4;1234", "c.d.apk");
        File sendapp = new File(Environment.getExternalStorageDirectory(), "sendapp");
        // "a.b;3;xyz" is saved as a.b.apk holding exactly its three bytes, even though the next
        // header came in the same read.
        assertArrayEquals("xyz".getBytes(), Files.readAllBytes(new File(sendapp, "a.b.apk").toPath()));
        assertArrayEquals("1234".getBytes(), Files.readAllBytes(new File(sendapp, "c.d.apk").toPath()));
        // The package named "../x" must not be written outside the sendapp folder as x.apk.
        assertFalse(new File(sendapp.getParentFile(), "x.apk").exists());
        click(install, AlertDialog.BUTTON_POSITIVE);
        for (String name : new String[] {"a.b.apk", "c.d.apk"}) {
            // Each installer dialog has the same title, so this first waits for a new dialog;
            // otherwise waitForDialog could return the previous one.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            AlertDialog installer = waitForDialog(R.string.packagei);
            // Each saved APK opens the package installer through an ACTION_VIEW intent on its
            // file.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/vnd.android.package-archive", view.getType());
            assertEquals(Uri.fromFile(new File(sendapp, name)), view.getData());
            click(installer, AlertDialog.BUTTON_NEUTRAL);
            // OK on the installer dialog deletes the APK that was offered.
            assertFalse(new File(sendapp, name).exists());
        }
        Set<String> offered = ReflectionHelpers.getField(activity, "packageToInstall");
        // The set of packages waiting to be offered empties once each one has been handled.
        waitFor(offered::isEmpty);

        // A length that is not a number ends the transfer; No to "install?" opens no installer.
        click(receive(activity, "e.f;1;zg.h;x;", "e.f.apk"), AlertDialog.BUTTON_NEGATIVE);
        // "g.h;x;" stops the transfer after e.f.apk has been saved; with No nothing is offered, so
        // the set empties and no activity starts.
        waitFor(offered::isEmpty);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noClosesTheIncomingConnectionAndTheServerEndsWithTheScreen() throws Exception {
        // The controller is kept so the screen can be destroyed later in the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        bluetoothOn();
        BluetoothSocket socket = incoming(activity);
        click(waitForDialog(R.string.new_connection), AlertDialog.BUTTON_NEGATIVE);
        // No on the "new connection" dialog closes the socket of the other phone's connection.
        waitFor(() -> !socket.isConnected());

        Thread server = ReflectionHelpers.getField(activity, "socketThreadServer");
        // Destroying the screen closes the server socket, and the incoming connection below wakes
        // the blocked accept so the thread can end.
        controller.destroy();
        // The host's closed server socket fails the accept after the one that a connection wakes.
        incoming(activity);
        // Waits for up to five seconds for the server thread to finish.
        server.join(5000);
        assertFalse(server.isAlive());
    }
}
