// Stand-in for the Piwik SDK's Tracker: sends each hit over HTTP (okhttp) to the tracker URL, with the
// site id, the app's own URL for the screen and the tracking API's parameters.
package org.piwik.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Tracker {

    public enum ExtraIdentifier {
        APK_CHECKSUM
    }

    private final OkHttpClient client = new OkHttpClient();
    private final Context context;
    private final HttpUrl trackerUrl;
    private final int siteId;

    Tracker(Context context, String trackerUrl, int siteId) {
        this.context = context;
        this.trackerUrl = HttpUrl.get(trackerUrl);
        this.siteId = siteId;
    }

    public void trackScreenView(String path, String title) {
        send("url", "http://" + context.getPackageName() + path, "action_name", title);
    }

    /**
     * This stub sends a download hit on every call, while the Piwik SDK remembers in its
     * preferences that a version was tracked and sends it only once.
     */
    public void trackAppDownload(Context app, ExtraIdentifier extra) {
        String version = "";
        try {
            version = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Tracker", e);
        }
        String download = "http://" + app.getPackageName() + ":" + version;
        if (extra == ExtraIdentifier.APK_CHECKSUM) {
            try (InputStream apk = new FileInputStream(app.getPackageCodePath())) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[8192];
                for (int n; (n = apk.read(buffer)) != -1; ) {
                    md5.update(buffer, 0, n);
                }
                download += "/" + new BigInteger(1, md5.digest()).toString(16);
            } catch (IOException | NoSuchAlgorithmException e) {
                Log.w("Tracker", "no APK checksum", e);
            }
        }
        send("url", "http://" + app.getPackageName() + "/application/downloaded", "action_name", "application/downloaded", "download", download);
    }

    private void send(String... parameters) {
        HttpUrl.Builder url = trackerUrl.newBuilder()
                .addQueryParameter("idsite", String.valueOf(siteId))
                .addQueryParameter("rec", "1");
        for (int i = 0; i < parameters.length; i += 2) {
            url.addQueryParameter(parameters[i], parameters[i + 1]);
        }
        // This stub sends each hit at once and drops it on failure after logging, while the Piwik
        // SDK queues hits and dispatches them in batches at an interval.
        client.newCall(new Request.Builder().url(url.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("Tracker", "hit not sent", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
