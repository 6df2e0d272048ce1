/*
 * Keeps a static reference to the running application so any class can reach its Piwik tracker
 * through get(). At startup it records an app download identified by the APK checksum.
 */
package sender.app.bluetooth.app.com.bluetoothappsender;

import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

public class Application extends PiwikApplication {

    private static Application appInstance;

    @Override
    public void onCreate() {
        appInstance=this;
        super.onCreate();


        get().trackAppDownload(this, Tracker.ExtraIdentifier.APK_CHECKSUM);

    }

    @Override
    public String getTrackerUrl() {
        // A "server" system property replaces the default base URL, and the same path is appended
        // to either one.
        return System.getProperty("server", "http://203.0.113.10") + "/w/piwik.php";
    }

    @Override
    public Integer getSiteId() {
        return 18;
    }

    public static Tracker get(){

        // Calling this before onCreate has run finds appInstance null and throws a
        // NullPointerException.
        return appInstance.getTracker();
    }

}
