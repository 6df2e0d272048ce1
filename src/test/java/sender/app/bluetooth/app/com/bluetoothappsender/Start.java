/*
 * Starts MainActivity, idles the main looper for about three seconds and then prints what it
 * shows: the requests the status server received, the latest alert dialog, the app list labels and
 * the banner texts. It then draws the window's decor view into a bitmap and saves it as
 * target/start.png. It makes its own StatusServer because it does not extend AppTest.
 */
package sender.app.bluetooth.app.com.bluetoothappsender;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import okhttp3.mockwebserver.RecordedRequest;

/** Runs the app on its host, Robolectric, and prints its main screen: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static StatusServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = new StatusServer();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Thirty rounds of 100 ms sleep, each followed by an idle of the main looper, give
        // background work and its posted results time to land.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // poll returns null once the queue is empty, so this prints only the requests that have
        // already arrived and does not wait.
        for (RecordedRequest request; (request = server.requests.poll()) != null; ) {
            System.out.println("server: " + request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        ListView list = activity.findViewById(R.id.lv_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.application_name);
            System.out.println("app: " + name.getText());
        }
        ViewGroup ads = activity.findViewById(R.id.adlayout);
        for (int i = 0; i < ads.getChildCount(); i++) {
            System.out.println("banner: " + ((TextView) ads.getChildAt(i)).getText());
        }
        View window = activity.getWindow().getDecorView();
        // The native graphics mode gives the bitmap real pixels, so the saved image shows the
        // screen as it was drawn.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen: target/start.png");
    }
}
