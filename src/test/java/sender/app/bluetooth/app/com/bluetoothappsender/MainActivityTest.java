/*
 * Covers the main screen from start to destroy: the start dialog and the discoverable request, the
 * status request, Bluetooth setup paths, the label-sorted app list with rounded icons and check
 * selection, search, share and cleanup. Each case starts its own activity through AppTest and
 * inspects views, shadows and private fields by reflection. Installed test packages are added
 * through the shadow package manager before start so that they appear in the list.
 */
package sender.app.bluetooth.app.com.bluetoothappsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.ParcelUuid;
import android.support.v7.widget.ShareActionProvider;
import android.widget.ActivityChooserModel;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.quinny898.library.persistentsearch.SearchBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

/** Start, Bluetooth setup, app list, search, share and close. */
public class MainActivityTest extends AppTest {

    private static Object listeningSocket(MainActivity activity) {
        // Null while no server thread exists, as before Bluetooth has been switched on.
        Object server = ReflectionHelpers.getField(activity, "socketThreadServer");
        return server == null ? null : ReflectionHelpers.getField(server, "mmServerSocket");
    }

    @Test
    public void startShowsTheListAndTheDialogAndAsksForDiscoveryAndTheAdSetup() throws Exception {
        // Earlier requests are dropped so that take finds the status request made by this start.
        server.requests.clear();
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // With no test packages installed, the list holds only the app itself.
        assertEquals(Collections.singletonList(activity.getString(R.string.app_name)), texts(activity.findViewById(R.id.lv_view), R.id.application_name));
        assertTrue(waitForDialog(R.string.other_device_title).isShowing());
        // Start also asks the system to make the device discoverable, as the first started
        // activity.
        Intent discoverable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
        // The status request's body carries the package name and v=1.
        assertEquals("p=" + activity.getPackageName() + "&v=1", server.take("/status.php").getBody().readUtf8());
    }

    @Test
    public void okWithoutBluetoothShowsTheNoBluetoothDialog() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        click(waitForDialog(R.string.other_device_title), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(waitForDialog(R.string.no_bluetooth).isShowing());
    }

    @Test
    public void okWithBluetoothOffAsksToEnableItAndStartsTheServerOnResultOk() {
        MainActivity activity = start();
        // Bluetooth is switched off after start, so OK asks the user to enable it instead of
        // starting the server.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(waitForDialog(R.string.other_device_title), AlertDialog.BUTTON_NEUTRAL);
        // Skips the discoverable request to reach the enable request that was started for a
        // result.
        shadowOf(activity).getNextStartedActivity();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertNull(listeningSocket(activity));
        // RESULT_OK starts the receive server, whose socket listens on the app's UUID, read here
        // through mSocket.mUuid.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        Object socket = ReflectionHelpers.getField(listeningSocket(activity), "mSocket");
        assertEquals(new ParcelUuid(java.util.UUID.fromString("9bf8dd61-024a-45fa-ab52-c3c49841a6c1")), ReflectionHelpers.getField(socket, "mUuid"));
    }

    @Test
    public void listShowsTheAppsByLabelWithRoundedIconsAndChecksMakeTheSelection() throws Exception {
        install("com.example.zeta", "Zeta", new byte[1]);
        install("com.example.alpha", "Alpha", new byte[1]);
        Bitmap red = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Writes 24*48 zero pixels at x 24 with stride 24, which clears the right half and leaves
        // the left half red.
        red.setPixels(new int[24 * 48], 0, 24, 24, 0, 24, 48);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon("com.example.alpha", new BitmapDrawable(null, red));
        MainActivity activity = start();
        bluetoothOn();
        ListView list = activity.findViewById(R.id.lv_view);
        // Sorted by label: Alpha, then the app's own name, then Zeta.
        assertEquals(Arrays.asList("Alpha", activity.getString(R.string.app_name), "Zeta"), texts(list, R.id.application_name));

        ImageView icon = list.getChildAt(0).findViewById(R.id.iv_package_icon);
        waitFor(() -> icon.getDrawable() != null);
        Drawable drawable = icon.getDrawable();
        Bitmap shown = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, shown.getWidth(), shown.getHeight());
        drawable.draw(new Canvas(shown));
        // The corner pixel is transparent even though the source icon is opaque there, which is
        // what shows the rounding.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertTrue(Color.red(shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2)) > 200);
        assertEquals("the icon's transparent half stays so", 0, Color.alpha(shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() / 2)));

        CheckBox alpha = list.getChildAt(0).findViewById(R.id.send_app);
        // Alpha is checked, Zeta is checked, and then Alpha is unchecked, so only Zeta should stay
        // selected.
        alpha.performClick();
        ((CheckBox) list.getChildAt(2).findViewById(R.id.send_app)).performClick();
        alpha.performClick();
        activity.findViewById(R.id.button).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof BluetoothSend);
        Object selection = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.fragment), "AppPackage");
        // BluetoothSend receives the selection as a sorted set of package names.
        assertEquals(new TreeSet<>(Collections.singleton("com.example.zeta")), selection);
    }

    @Test
    public void searchOpensWithTheListsLabelsAndBackHidesIt() throws Exception {
        install("com.example.alpha", "Alpha", new byte[1]);
        MainActivity activity = start();
        // The search box opens from the menu item.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        SearchBox box = activity.findViewById(R.id.searchb);
        assertTrue(box.isShown());
        Adapter suggestions = ((ListView) box.getChildAt(1)).getAdapter();
        // Two suggestions: Alpha and the app itself, the same labels the list shows.
        assertEquals(2, suggestions.getCount());
        assertEquals("Alpha", suggestions.getItem(0).toString());
        // The first back press only hides the search; the second finishes the activity.
        activity.onBackPressed();
        assertFalse(box.isShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareProviderCarriesTheStoreLink() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.menu_item_share).getActionProvider() instanceof ShareActionProvider);
        // The share history model holds the intent that the share provider was given.
        Intent share = ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals("text/plain", share.getType());
        assertEquals("Bluetooth App Sender", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
    }

    @Test
    public void destroyUnregistersTheReceiverStopsTheTimerAndDestroysTheBanner() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        LinearLayout ads = activity.findViewById(R.id.adlayout);
        waitFor(() -> ads.getChildCount() > 0);
        TextView banner = (TextView) ads.getChildAt(0);
        controller.destroy();
        // Destroy unregisters the ACTION_FOUND receiver, sets the timer field to null and leaves
        // the banner's text empty.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
        assertNull(ReflectionHelpers.getField(activity, "timer"));
        assertEquals("", banner.getText().toString());
    }
}
