package sender.app.bluetooth.app.com.bluetoothappsender;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part that Robolectric lacks: its package manager cannot register package monitors, which
 * the framework's ShareActionProvider (through ActivityChooserModel) does. Here a monitor registers
 * and is simply never told of a change. Set for every run in robolectric.properties.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

    /**
     * Does nothing, so a monitor never hears of a package change.
     */
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }
}
