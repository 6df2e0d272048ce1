/*
 * Receives Android app packages over Bluetooth RFCOMM and hands them to the system installer,
 * while also showing ads configured by a remote server. On creation the activity registers for
 * discovered devices and shows a prompt; once it is acknowledged, Bluetooth is enabled if needed
 * and an accept thread starts listening on a fixed UUID. Each accepted connection is confirmed by
 * the user and passed through the static show() ad gate. It is then either read by a
 * ConnectedSocket thread, which saves each framed package under the sendapp folder and prompts
 * installs, or closed. In parallel, an HTTP POST fetches a JSON ad configuration that builds
 * interstitial and banner ads on the UI thread. The static activity reference, the showad flag
 * reset by a timer, and the packageToInstall set are shared across these threads.
 */
package sender.app.bluetooth.app.com.bluetoothappsender;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.quinny898.library.persistentsearch.SearchBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private AdView admView;
    private com.facebook.ads.AdView fbAdview;
    private InterstitialAd facebookad;
    private Interstitial intersitial;
    private com.google.android.gms.ads.InterstitialAd intersitialAdmob;
    /**
     * Most recently created instance, assigned at the start of onCreate; the static helpers
     * show(), getActivity() and getBluetoothAdapter() all dereference it, so they need onCreate to
     * have run first.
     */
    private static MainActivity activity;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Gate for interstitials: it starts true, is set false whenever an interstitial is shown, and
     * the timer started in onCreate sets it back to true periodically, so at most one ad per timer
     * period goes through show().
     */
    private boolean showad = true;
    private Timer timer;

    public static MainActivity getActivity(){
        return activity;
    }

    /**
     * Runs the given action, possibly after an interstitial. If showad is true, the first
     * configured network decides what happens, checked in the order Appnext, Facebook, AdMob. A
     * loaded ad is shown and the action runs from its close (or error) callback. An unloaded ad
     * makes the action run at once and starts a new load. If no network is configured, or the gate
     * is closed, the action runs immediately. For example, with only an AdMob ad loaded and showad
     * true, the action waits until the user closes the ad.
     */
    public static void show(Runnable run){
        MainActivity instance = activity;
        if(instance.showad){
            // An Appnext interstitial, when present, takes priority and no other network is
            // consulted.
            if(instance.intersitial != null){
                if(instance.intersitial.isAdLoaded()){
                    instance.showad = false;
                    // The close callback stays installed after this show; onCreate's own close
                    // callback is replaced here, so later closes also rerun this action's reload
                    // path.
                    instance.intersitial.setOnAdClosedCallback(new OnAdClosed() {
                        @Override
                        public void onAdClosed() {
                            run.run();
                            instance.intersitial.loadAd();
                        }
                    });
                    instance.intersitial.showAd();
                }else{
                    // No ad ready: the caller is never blocked; the action runs now and a load is
                    // requested for the next call.
                    run.run();
                    instance.intersitial.loadAd();
                }
            }else{
                if(instance.facebookad != null) {
                    if(instance.facebookad.isAdLoaded()){
                        instance.showad = false;
                        // The listener is replaced for this one show and cleared again once the ad
                        // is dismissed or fails, so a later reload cannot trigger this action a
                        // second time.
                        instance.facebookad.setAdListener(new InterstitialAdListener() {
                            @Override
                            public void onInterstitialDisplayed(Ad ad) {

                            }

                            @Override
                            public void onInterstitialDismissed(Ad ad) {
                                run.run();
                                instance.facebookad.setAdListener(null);
                                instance.facebookad.loadAd();
                            }

                            @Override
                            public void onError(Ad ad, AdError adError) {
                                run.run();
                                instance.facebookad.setAdListener(null);
                                instance.facebookad.loadAd();
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {

                            }

                            @Override
                            public void onAdClicked(Ad ad) {

                            }
                        });
                        instance.facebookad.show();
                    }else if(instance.intersitialAdmob != null) {
                        if (instance.intersitialAdmob.isLoaded()) {
                            instance.showad = false;
                            instance.intersitialAdmob.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                    run.run();
                                    instance.intersitialAdmob.setAdListener(null);
                                    instance.intersitialAdmob.loadAd(new AdRequest.Builder().build());
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    super.onAdFailedToLoad(errorCode);
                                    instance.intersitialAdmob.setAdListener(null);
                                    run.run();
                                    instance.intersitialAdmob.loadAd(new AdRequest.Builder().build());
                                }
                            });
                            instance.intersitialAdmob.show();
                        } else {
                            // Neither network has an ad ready: the action runs and both ads are
                            // asked to load for the next call.
                            run.run();
                            instance.intersitialAdmob.loadAd(new AdRequest.Builder().build());
                            instance.facebookad.loadAd();
                        }
                    }else{
                        run.run();
                        instance.facebookad.loadAd();
                    }
                } else if(instance.intersitialAdmob != null){
                    if (instance.intersitialAdmob.isLoaded()) {
                        instance.showad = false;
                        instance.intersitialAdmob.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                run.run();
                                instance.intersitialAdmob.loadAd(new AdRequest.Builder().build());
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                run.run();
                                instance.intersitialAdmob.loadAd(new AdRequest.Builder().build());
                            }
                        });
                        instance.intersitialAdmob.show();
                    } else {
                        run.run();
                        instance.intersitialAdmob.loadAd(new AdRequest.Builder().build());
                    }
                }else{
                    // No interstitial was created from the server response, or the response has
                    // not arrived yet.
                    run.run();
                }
            }
        }else{
            run.run();
        }
    }

    /**
     * RFCOMM service UUID registered by AcceptThread; a connecting peer has to use this same UUID
     * for the service lookup to reach this listener.
     */
    private UUID myUUID =
            UUID.fromString("9bf8dd61-024a-45fa-ab52-c3c49841a6c1");

    /**
     * File names ("name.apk") of packages saved by savePackage that are awaiting the install
     * prompt. Being a TreeSet, it keeps them sorted and holds a repeated name once; it is cleared
     * after each install round.
     */
    private TreeSet<String> packageToInstall = new TreeSet<String>();
    private TreeSet<String> trustDevice = new TreeSet<String>();

    private ShareActionProvider mShareActionProvider;

    private SearchBox box;

    private BluetoothAdapter bluetoothAdapter;

    private ProgressDialog receiveDialog;

    private AcceptThread socketThreadServer;

    /**
     * Request code that onActivityResult uses to recognise the result of the enable-Bluetooth
     * request.
     */
    private int REQUEST_ENABLE_BT = 23;

    /**
     * Devices reported by discovery, keyed by hardware address; the first object seen for an
     * address is kept. getDevices() returns this same map.
     */
    private HashMap<String, BluetoothDevice> devicesIndex = new HashMap<String, BluetoothDevice>();

    /**
     * Records each device delivered by ACTION_FOUND broadcasts; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(!devicesIndex.containsKey(device.getAddress())){
                    devicesIndex.put(device.getAddress(), device);
                }
            }

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so that the static accessors, and any callback created below,
        // see this instance.
        activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        box = (SearchBox) findViewById(R.id.searchb);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, so adding it again would duplicate it.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, new MainActivityFragment()).commitAllowingStateLoss();
        }


        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);

        // The server socket is started only after this non-cancelable prompt is acknowledged, so
        // listening never begins before the user has seen it.
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(R.string.other_device_title);
        ab.setMessage(R.string.other_device_message);
        ab.setCancelable(false);
        ab.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


                // Null means the device has no Bluetooth adapter; the user is told so and no
                // server is started.
                if (bluetoothAdapter == null) {
                    AlertDialog.Builder abuilder = new AlertDialog.Builder(getActivity());
                    abuilder.setTitle(R.string.no_bluetooth);
                    abuilder.setMessage(R.string.no_bluetooth_device);
                    abuilder.setNeutralButton(android.R.string.ok, null);
                    abuilder.create().show();
                }else{
                    // If Bluetooth is off, the system is asked to enable it and setServer runs
                    // later from onActivityResult, and only if the user agrees.
                    if (!bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

                    } else {
                        setServer();
                    }
                }
            }
        }).create().show();


        // Requests discoverability for 3600 seconds so other devices can find this one; this runs
        // right away, independent of the prompt above.
        Intent discoverableIntent = new
                Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3600);
        startActivity(discoverableIntent);

        // Posts the package name as "p" and version "1" to the status endpoint. The base URL comes
        // from the "server" system property, with a built-in default when the property is unset.
        Request request = new Request.Builder()
                .url(System.getProperty("server", "http://203.0.113.10") + "/status.php")
                .post(new FormBody.Builder().add("p",getPackageName()).add("v", "1").build())
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                Log.e("e", "Answer "+res);
                try {
                    final JSONObject obj = new JSONObject(res);
                    final JSONObject in = obj.getJSONObject("intersitial");
                    String type = in.getString("type");
                    if("admob".equals(type)) {
                        final String inId = in.getString("id");
                        // "i" equal to 1 means the AdMob interstitial is shown as soon as its
                        // first load completes, instead of waiting for show().
                        final int showOnLoad = in.getInt("i");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                intersitialAdmob = new com.google.android.gms.ads.InterstitialAd(MainActivity.this);
                                intersitialAdmob.setAdUnitId(inId);
                                if(showOnLoad == 1) {
                                    intersitialAdmob.setAdListener(new AdListener() {
                                        @Override
                                        public void onAdLoaded() {
                                            intersitialAdmob.show();
                                            showad = false;
                                            intersitialAdmob.setAdListener(null);
                                            intersitialAdmob.loadAd(new AdRequest.Builder().build());
                                        }
                                    });
                                }
                                intersitialAdmob.loadAd(new AdRequest.Builder().build());
                            }
                        });
                    }else if("facebook".equals(type)) {
                        final String isId = in.getString("id");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The Facebook interstitial also shows itself on its first load.
                                // Its dismiss and error handlers clear the listener before
                                // reloading, so only that first load shows automatically.
                                facebookad = new InterstitialAd(getActivity(), isId);
                                facebookad.setAdListener(new InterstitialAdListener() {
                                    @Override
                                    public void onInterstitialDisplayed(Ad ad) {

                                    }

                                    @Override
                                    public void onInterstitialDismissed(Ad ad) {
                                        facebookad.setAdListener(null);
                                        facebookad.loadAd();
                                    }

                                    @Override
                                    public void onError(Ad ad, AdError adError) {
                                        facebookad.setAdListener(null);
                                        facebookad.loadAd();
                                    }

                                    @Override
                                    public void onAdLoaded(Ad ad) {
                                        facebookad.show();
                                        showad = false;
                                    }

                                    @Override
                                    public void onAdClicked(Ad ad) {

                                    }
                                });
                                facebookad.loadAd();
                            }
                        });
                        // For a Facebook interstitial, "alternative" is required. An AdMob
                        // alternative is created and loaded without auto-show, and show() uses it
                        // when the Facebook ad is not loaded.
                        type = in.getJSONObject("alternative").getString("type");
                        if("admob".equals(type)) {
                            final String inId = in.getJSONObject("alternative").getString("id");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    intersitialAdmob = new com.google.android.gms.ads.InterstitialAd(MainActivity.this);
                                    intersitialAdmob.setAdUnitId(inId);
                                    intersitialAdmob.loadAd(new AdRequest.Builder().build());
                                }
                            });
                        }
                    }else if("appnext".equals(type)) {
                        final String isId = in.getString("id");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The Appnext interstitial follows the same pattern: it shows on
                                // the first load, and the close and error callbacks drop the
                                // loaded callback before reloading.
                                intersitial = new Interstitial(MainActivity.this, isId);
                                intersitial.setCreativeType("static");
                                intersitial.setOnAdLoadedCallback(new OnAdLoaded() {
                                    @Override
                                    public void adLoaded() {
                                        intersitial.showAd();
                                        showad = false;
                                    }
                                });
                                intersitial.setOnAdClosedCallback(new OnAdClosed() {
                                    @Override
                                    public void onAdClosed() {
                                        intersitial.setOnAdLoadedCallback(null);
                                        intersitial.loadAd();
                                    }
                                });
                                intersitial.setOnAdErrorCallback(new OnAdError() {
                                    @Override
                                    public void adError(String s) {
                                        intersitial.setOnAdLoadedCallback(null);
                                        intersitial.loadAd();
                                    }
                                });
                                intersitial.loadAd();
                            }
                        });
                    }

                    // The "ba" object configures the banner placed in the adlayout container; type
                    // "facebook" or "admob" is handled, and any other type adds no banner.
                    final JSONObject banner = obj.getJSONObject("ba");

                    type = banner.getString("type");
                    if("facebook".equals(type)){
                        // The admob id is read only when the alternative's type is "admob";
                        // otherwise it stays null and a failed Facebook banner is not replaced.
                        String admobid = null;
                        JSONObject alternative = banner.getJSONObject("alternative");
                        if("admob".equals(alternative.getString("type"))) {
                            admobid = alternative.getString("id");
                        }
                        final String alternativeId = admobid;

                        final String bannerid = banner.getString("id");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final LinearLayout l = (LinearLayout) findViewById(R.id.adlayout);

                                fbAdview = new com.facebook.ads.AdView(MainActivity.this, bannerid, AdSize.BANNER_HEIGHT_50);
                                fbAdview.setAdListener(new com.facebook.ads.AdListener() {
                                    // When the Facebook banner fails, the container is emptied and
                                    // an AdMob smart banner with the alternative id is put in its
                                    // place.
                                    @Override
                                    public void onError(Ad ad, AdError adError) {
                                        if(alternativeId != null){
                                            l.removeAllViews();
                                            AdView adView = new AdView(MainActivity.this);
                                            adView.setAdUnitId(alternativeId);
                                            adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
                                            l.addView(adView);
                                            adView.loadAd(new AdRequest.Builder().build());
                                        }
                                    }

                                    @Override
                                    public void onAdLoaded(Ad ad) {

                                    }

                                    @Override
                                    public void onAdClicked(Ad ad) {

                                    }
                                });
                                l.addView(fbAdview);
                                fbAdview.loadAd();
                            }
                        });
                    }else if("admob".equals(type)) {
                        final String bannerid = banner.getString("id");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AdView adView = new AdView(MainActivity.this);
                                adView.setAdUnitId(bannerid);
                                adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
                                LinearLayout l = (LinearLayout) findViewById(R.id.adlayout);
                                l.addView(adView);
                                adView.loadAd(new AdRequest.Builder().build());

                            }
                        });
                    }
                } catch (final JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });

        // The first run comes after 10 ms and then every 1000*60*10 = 600000 ms (ten minutes),
        // reopening the showad gate for show().
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                showad = true;
            }
        }, 10, 1000*60*10);


    }

    /**
     * Needs bluetoothAdapter to be set, because the AcceptThread constructor opens the listening
     * socket from it; both callers run only after the adapter has been obtained and enabled.
     */
    private void setServer(){
        socketThreadServer = new AcceptThread();
        socketThreadServer.start();
    }


    @Override
    public void onActivityResult(int requestcode, int resultcode, Intent data) {
        if (requestcode == REQUEST_ENABLE_BT) {
            if (resultcode == RESULT_OK) {
                setServer();
            }
        }
    }
    public static BluetoothAdapter getBluetoothAdapter(){
        return activity.bluetoothAdapter;
    }

    /**
     * Reads one accepted connection until it ends. Each framed package is saved to external
     * storage, and the user is then asked to install everything received.
     */
    private class ConnectedSocket extends Thread {
        private BluetoothSocket socket;

        public ConnectedSocket(BluetoothSocket socket) {
            this.socket = socket;
        }

        /**
         * Writes the buffered bytes to sendapp/<name>.apk on external storage and records the file
         * name for the install prompt.
         */
        private void savePackage(String name, ByteArrayOutputStream bos) throws IOException {
            File sdcard = new File(Environment.getExternalStorageDirectory(), "sendapp");
            sdcard.mkdirs();
            final File apk = new File(sdcard, name + ".apk");
            String basePath = sdcard.getCanonicalPath() + File.separator;
            // Rejects names that resolve outside the sendapp folder. For example, "../x" becomes
            // sendapp/../x.apk, whose canonical path is the parent folder's x.apk; it does not
            // start with ".../sendapp/", so nothing is written or recorded.
            if(!apk.getCanonicalPath().startsWith(basePath)){
                Log.e("E", "Package name rejected: " + name);
                return;
            }
            // An existing file of the same name is removed first, so a resend replaces the earlier
            // package.
            if(apk.exists()){
                apk.delete();
            }
            FileOutputStream fos = new FileOutputStream(apk);
            try {
                byte[] data = bos.toByteArray();
                fos.write(data, 0, data.length);
                fos.flush();
            } finally {
                fos.close();
            }
            packageToInstall.add(name + ".apk");
        }

        public void run() {
            // Parser state kept across reads: step counts the ';' separators seen (0 = reading the
            // name, 1 = reading the length text, 2 = reading the body), and remaining is the
            // number of body bytes still expected.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            String name = "";
            int step = 0;
            int remaining = 0;
            String lenStr = "";
            try {
                // The progress dialog is created on the UI thread; the same field is dismissed
                // once the socket has been closed below.
                MainActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        receiveDialog = new ProgressDialog(MainActivity.getActivity());
                        receiveDialog.setTitle(R.string.data);
                        receiveDialog.setMessage(MainActivity.getActivity().getString(R.string.data_recevied));
                        receiveDialog.show();
                    }
                });
                InputStream input = socket.getInputStream();
                byte[] buffer = new byte[8*1024];
                int i = 0, read;
                // Each package arrives as "name;length;" followed by the APK bytes
                readLoop:
                while(true) {
                    // Bytes carried over from the last pass (the head of the next package) are
                    // parsed before anything more is read.
                    if ((read = i > 0 ? 0 : input.read(buffer, i, buffer.length - i)) > 0 || i > 0) {
                        // read becomes the count of valid bytes at the start of the buffer: new
                        // bytes plus any carried over. A read of 0 or -1 with nothing carried over
                        // goes to the sleep branch instead.
                        read += i;
                        // Header bytes are scanned one by one. Example "app;5;ABCDE" (11 bytes):
                        // "app" goes into name, '5' into lenStr, and at the second ';' (index 5) i
                        // becomes 6 and remaining becomes 5. A header split across reads just
                        // keeps its partial name or length for the next pass.
                        if(step < 2){
                        for (i = 0; i < read; i++) {
                            if (((char)buffer[i]) == ';') {
                                step++;
                                if (step == 2) {
                                    i++;
                                    // A non-numeric length throws NumberFormatException, which is
                                    // caught below and ends the transfer without saving the
                                    // package in progress.
                                    remaining = Integer.valueOf(lenStr);
                                    // The header ended exactly at the end of the data read, so the
                                    // body starts with the next read at offset 0.
                                    if (i == read) {
                                        i = 0;
                                        continue readLoop;
                                    }
                                    break;
                                }
                                continue;
                            } else if (step == 0) {
                                name += (char) buffer[i];
                            } else if (step == 1) {
                                lenStr += (char) buffer[i];
                            }
                        }
                        }
                        // At most the remaining body bytes are taken. In the example, min(5, 11 -
                        // 6) = 5, which completes the package with remaining at 0.
                        int body = Math.min(remaining, read - i);
                        if(remaining > 0) {
                            bos.write(buffer, i, body);
                            remaining -= body;
                        }
                        // Bytes after the body, which are the start of the next package, are moved
                        // to the front, and i holds their count so the next pass parses them
                        // without reading. With "a;1;Xb;2;YZ" in one read, "b;2;YZ" (6 bytes) is
                        // carried over.
                        System.arraycopy(buffer, i + body, buffer, 0, read - i - body);
                        i = read - i - body;
                        Log.e("E", "Package: " + name);
                        // The header is complete and no body bytes are outstanding, so the package
                        // is saved and every parser variable is reset for the next one. A length
                        // of 0 saves an empty file.
                        if(step >= 2 && remaining <= 0){
                            savePackage(name, bos);
                            bos.close();
                            bos = new ByteArrayOutputStream();
                            name = "";
                            lenStr = "";
                            remaining = 0;
                            step = 0;
                        }
                    }
                    else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Socket.isConnected is available only from API 14, so older devices leave
                    // this loop only through an exception.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !socket.isConnected()){
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    // When reading fails, the package being read is still saved if its header was
                    // parsed and no body bytes are outstanding, and its name is not already in the
                    // set.
                    if(!packageToInstall.contains(name) && step >= 2 && remaining <= 0) {
                        savePackage(name, bos);
                        bos.close();
                        bos = new ByteArrayOutputStream();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            receiveDialog.dismiss();
            if(packageToInstall.size() > 0){
                // answer[0] means "the user has replied" and answer[1] means "the user chose yes".
                // This background thread polls them once a second while the dialogs run on the UI
                // thread.
                final boolean[] answer = {false,false};
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ask whether to install the received apps
                        AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
                        ab.setTitle(R.string.install);
                        ab.setMessage(R.string.doinstall);
                        ab.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        answer[1] = true;
                                        answer[0] = true;
                                    }
                                }
                        ).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                answer[0] = true;
                            }
                        }).setCancelable(false).create().show();
                    }
                });
                // Waits for the install question to be answered. This blocks only the socket
                // thread, not the UI.
                while (answer[0] == false) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                answer[0] = false;
                Iterator<String> it = packageToInstall.iterator();
                Log.e("E", "S: " + packageToInstall.size());
                // On "yes", each saved file is offered in sorted name order, one at a time, and
                // the next is offered only after the OK button of the current one is pressed; on
                // "no" the loop does not run and the files stay on storage.
                while (answer[1] && it.hasNext()) {
                    answer[0] = false;
                    final String p = it.next();
                    File sdcard = new File(Environment.getExternalStorageDirectory(), "sendapp");
                    sdcard.mkdirs();
                    final File apk = new File(sdcard, p);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // A file Uri with the package-archive MIME type opens the system
                            // package installer for this APK.
                            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                            startActivity(intent);
                            AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
                            ab.setTitle(R.string.packagei);
                            ab.setMessage(R.string.installpack);
                            ab.setCancelable(false);
                            ab.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK releases the waiting loop and deletes the APK, whether or
                                    // not the installer finished.
                                    answer[0] = true;
                                    apk.delete();
                                }
                            }).create().show();
                        }
                    });
                    while (answer[0] == false) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The set is emptied, so the next connection prompts only for its own packages.
                packageToInstall.clear();
            }
        }

    }

    /**
     * Listens on the RFCOMM service named after the adapter and keyed by myUUID. Each accepted
     * socket gets a confirmation dialog, and the thread then goes back to accepting more.
     */
    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;
        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = bluetoothAdapter.
                        listenUsingInsecureRfcommWithServiceRecord(
                                bluetoothAdapter.getName(), myUUID);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If opening the listener failed, the field stays null and run() returns at once
            // without accepting anything.
            mmServerSocket = tmp;
        }
        public void run() {
            BluetoothSocket socket = null;
            // accept() blocks until a peer connects; an IOException, including the one caused by
            // cancel() closing the socket, ends the loop.
            while (mmServerSocket != null) {
                try {
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
                if (socket != null) {
                    Log.e("E", "Socket connected");
                    final BluetoothSocket s = socket;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder abuilder = new AlertDialog.Builder(getActivity());
                            abuilder.setTitle(R.string.new_connection);
                            abuilder.setCancelable(false);
                            // The con_from string is formatted with the remote device's Bluetooth
                            // name.
                            abuilder.setMessage(String.format(getString(R.string.con_from), s.getRemoteDevice().getName()));
                            abuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Accepting passes through the ad gate first, so the reader
                                    // thread may start only after an interstitial is closed.
                                    MainActivity.show(new Runnable() {
                                        @Override
                                        public void run() {
                                            new ConnectedSocket(s).start();
                                        }
                                    });

                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Refusing also passes through the ad gate; the socket is then
                                    // closed on its own thread.
                                    MainActivity.show(new Runnable() {
                                        @Override
                                        public void run() {
                                            new DisconnectSocket(s).start();
                                        }
                                    });
                                }
                            }).create().show();
                        }
                    });

                }
            }
        }
        /**
         * Will cancel the listening socket, and cause the thread to finish
         */
        public void cancel() {
            try {
                if (mmServerSocket != null) mmServerSocket.close();
            } catch (IOException e) { }
        }
    }

    /**
     * Closes a refused connection on a background thread rather than on the UI thread that handles
     * the dialog.
     */
    private class DisconnectSocket extends Thread {
        private BluetoothSocket socket;
        public DisconnectSocket(BluetoothSocket socket){
            this.socket = socket;
        }
        public void run() {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy(){
        unregisterReceiver(mReceiver);
        if(timer != null) {
            try {
                timer.cancel();
                timer = null;
            }catch (Exception e) {

            }
        }
        if(fbAdview != null) {
            fbAdview.destroy();
        }
        if(socketThreadServer != null) {
            socketThreadServer.cancel();
        }
        super.onDestroy();
    }
    public SearchBox getBox(){
        return box;
    }

    @Override
    public void onBackPressed() {
        if(box.isShown()){
            box.hideCircularly(this);
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * Builds a plain-text share intent with a subject and a store link built from this app's
     * package name.
     */
    public Intent shareIntent(){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Bluetooth App Sender");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Send you app via bluetooth, check it out > https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName());
        return shareIntent;
    }

    public HashMap<String, BluetoothDevice> getDevices(){
        return devicesIndex;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
        // The provider can be null if the menu item has no share action provider, in which case no
        // share intent is attached.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat
                .getActionProvider(item);
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent());
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // Opening the search box also goes through the ad gate, so an interstitial may appear
            // before it is revealed.
            show(new Runnable() {
                @Override
                public void run() {
                    box.revealFromMenuItem(R.id.action_search, MainActivity.this);
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
