/*
 * Lists paired and nearby Bluetooth devices and, when one is tapped, streams the APK of each
 * selected app to it over an RFCOMM socket. Resuming the fragment merges bonded devices into the
 * activity's shared device map and starts discovery. A timer then refreshes the list once a second
 * until discovery stops or twelve refreshes have run. Tapping a device starts a ConnectThread,
 * which stops discovery, connects, sends each package in turn behind a horizontal progress dialog,
 * and then shows a success or error dialog. Each package goes out as its name, a semicolon, its
 * byte length, a semicolon, then the raw APK bytes.
 */
package sender.app.bluetooth.app.com.bluetoothappsender;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;

public class BluetoothSend extends Fragment implements AdapterView.OnItemClickListener {

    private Timer timer;
    private bluetoothLVAdapter adapter;
    /**
     * Built when the fragment is constructed, so MainActivity.getActivity() must already return
     * the activity at that point; the UI runnables and the send thread's progress updates all use
     * this one dialog.
     */
    private ProgressDialog pd = new ProgressDialog(MainActivity.getActivity());
    /**
     * One instance is reused for every progress update: the send thread overwrites its fields and
     * then posts it to the UI thread.
     */
    private ProgressChange pc = new ProgressChange();

    /**
     * Copies the latest byte offset and total length into the progress dialog when run on the UI
     * thread.
     */
    private class ProgressChange implements Runnable{
        public int change;
        public int length;

        @Override
        public void run() {
            pd.setMax(length);
            pd.setProgress(change);

        }
    }

    /**
     * Package names to send; the constructor stores the caller's set itself, and TreeSet iteration
     * sends the packages in alphabetical order of package name.
     */
    private TreeSet<String> AppPackage;

    public BluetoothSend(TreeSet<String> selectedPackages){
        AppPackage=selectedPackages;
        Log.e("E","size: "+AppPackage.size());
    }


    /**
     * With an empty set, tapping a device still connects, sends nothing and shows the success
     * dialog.
     */
    public BluetoothSend(){
        AppPackage=new TreeSet<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_bluetooth,container,false);
        ListView lv=(ListView)view.findViewById(R.id.lv_bluetooth);
        adapter=new bluetoothLVAdapter();
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle saved){
        super.onCreate(saved);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Each tap starts a new ConnectThread and overwrites con; a thread started by an earlier
        // tap keeps running.
        BluetoothDevice dev=(BluetoothDevice)parent.getItemAtPosition(position);
        con=new ConnectThread(dev);
        con.start();

    }
    /**
     * Adds bonded devices keyed by hardware address, leaving existing entries for the same address
     * untouched, and then starts a discovery scan.
     */
    private void startDiscovery(){
        HashMap<String, BluetoothDevice> devices= MainActivity.getActivity().getDevices();

        Set<BluetoothDevice> pairedDevices = MainActivity.getBluetoothAdapter().getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice dev:pairedDevices) {
                if(!devices.containsKey(dev.getAddress())) {
                    devices.put(dev.getAddress(), dev);
                }
            }
        }

        MainActivity.getBluetoothAdapter().startDiscovery();

    }

    @Override
    public void onResume(){
        super.onResume();
        Application.get().trackScreenView("/bluetoothsend","BluetoothSend");
        startDiscovery();
        // The null check stops a second timer from starting when onResume runs again while one is
        // still active.
        if(timer==null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                private int count=0;
                @Override
                public void run() {
                    count++;
                    // The counter rises once per tick, so ticks 1 to 12 refresh the list and tick
                    // 13 stops the timer, about 12 seconds after the 50 ms start delay.
                    if(count>=13){
                        timer.cancel();
                        timer=null;
                    }
                    else {
                        MainActivity.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.refresh();
                                adapter.notifyDataSetChanged();
                            }
                        });
                        // The refresh above is posted first, so the tick on which discovery is
                        // found finished still updates the list before the timer stops and the
                        // spinner is hidden.
                        if(!MainActivity.getBluetoothAdapter().isDiscovering()){
                            timer.cancel();
                            timer=null;
                            MainActivity.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    View view=getView();
                                    // getView() is null if the fragment's view has already been
                                    // destroyed by the time this runs.
                                    if(view!=null)
                                        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            },50,1000);
        }
    }



    // List adapter for the Bluetooth device ListView
    private class bluetoothLVAdapter extends BaseAdapter{

        /**
         * Rows appear in insertion order; contains() relies on BluetoothDevice equality to skip
         * devices already listed.
         */
        private Vector<BluetoothDevice> device = new Vector<>();

        public bluetoothLVAdapter(){
            HashMap<String, BluetoothDevice> dev= MainActivity.getActivity().getDevices();
            Collection<BluetoothDevice> col=dev.values();
            Iterator<BluetoothDevice> it=col.iterator();
            while(it.hasNext()){
                BluetoothDevice d=it.next();
                device.add(d);
            }
        }
        /**
         * Only appends devices that are not yet in the list and never removes any, so a device
         * that leaves the map stays on screen.
         */
        public void refresh(){
            HashMap<String, BluetoothDevice> dev= MainActivity.getActivity().getDevices();
            Collection<BluetoothDevice> col=dev.values();
            Iterator<BluetoothDevice> it=col.iterator();
            while(it.hasNext()){
                BluetoothDevice d=it.next();
                if(!device.contains(d)){
                    device.add(d);
                }
            }
        }


        @Override
        public int getCount() {
            return device.size();
        }

        @Override
        public Object getItem(int position) {
            return device.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click handler reads the device through
            // getItemAtPosition instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused and only its two text fields are rewritten.
            if(convertView==null)
                convertView= LayoutInflater.from(MainActivity.getActivity()).inflate(R.layout.bluetooth_item,null);
            TextView tv_uuid=(TextView)convertView.findViewById(R.id.uuid);
            TextView tv_name=(TextView)convertView.findViewById(R.id.name);
            BluetoothDevice dev=device.get(position);
            tv_uuid.setText(dev.getAddress());
            tv_name.setText(dev.getName());
            return convertView;
        }
    }


    private ConnectThread con;


private class ConnectThread extends Thread {
    private BluetoothSocket socket;
    private BluetoothDevice device;
    /**
     * The receiving side must listen on this same service UUID, or the connection fails.
     */
    private UUID uuid = UUID.fromString("9bf8dd61-024a-45fa-ab52-c3c49841a6c1");


    /**
     * If socket creation throws, socket stays null and run() then takes the error path.
     */
    public ConnectThread(BluetoothDevice device) {
        BluetoothSocket tmp = null;
        this.device = device;

        try {
            tmp = device.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = tmp;
    }

    /**
     * For each package, this resets the dialog on the UI thread, reads the whole APK into memory,
     * writes the header and then the data in 8192-byte chunks. Any failure ends the loop, so the
     * remaining packages are not sent.
     */
    private void sendPackage() throws IOException {
        Log.e("E","start send");
        PackageManager pm= MainActivity.getActivity().getPackageManager();
        for(final String packagename:AppPackage) {
            MainActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.setMax(100);
                    pd.setProgress(0);
                    pd.setTitle(R.string.transfer);
                    pd.setMessage("Send " +packagename);
                    if(!pd.isShowing())
                        pd.show();
                }
            });
            try {
                ApplicationInfo info=pm.getApplicationInfo(packagename,0);
                FileInputStream fis=new FileInputStream(new File(info.sourceDir));
                byte[] readed_byte=new byte[8192];
                ByteArrayOutputStream bos=new ByteArrayOutputStream();
                int len;
                while((len=fis.read(readed_byte,0,readed_byte.length))!=-1){
                    bos.write(readed_byte,0,len);
                }
                fis.close();
                OutputStream os=socket.getOutputStream();
                byte[] data=bos.toByteArray();
                int current=0;
                len=data.length;
                int count=0;
                // The header carries the length in decimal text, so the receiver can tell where
                // this APK ends and the next header begins.
                os.write((info.packageName+";"+String.valueOf(len)+";").getBytes());
                os.flush();
                // Worked example for 20000 bytes: two full chunks bring current to 16384 and len
                // to 3616, and the last 3616 bytes are then written before the break. The loop
                // always ends on that break, including a zero-length file, where it writes
                // nothing.
                while(len>=0){
                    if(len<=8192){
                        os.write(data,current,len);
                        break;
                    }
                    os.write(data,current,8192);
                    len-=8192;
                    current+=8192;
                    // Progress is posted after every 10 full chunks, that is every 81920 bytes,
                    // and the final partial chunk posts nothing.
                    if(++count>=10){
                        count=0;
                        pc.change=current;
                        pc.length=data.length;
                        MainActivity.getActivity().runOnUiThread(pc);
                    }

                }
                os.flush();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                throw new IOException(e);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
        MainActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();
            }
        });
    }

    @Override
    public void run() {
        // Discovery is stopped first because an ongoing scan slows down a Bluetooth connection.
        MainActivity.getBluetoothAdapter().cancelDiscovery();
        try {
            // A socket that could not be created in the constructor fails like a refused connection.
            if(socket==null)
                throw new IOException("No socket for "+device.getAddress());
            socket.connect();

            sendPackage();

            MainActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder abuilder=new AlertDialog.Builder(MainActivity.getActivity());
                    abuilder.setTitle(R.string.datasend);
                    abuilder.setMessage(String.format(MainActivity.getActivity().getString(R.string.successfullysend),device.getName()));
                    abuilder.setCancelable(false);
                    abuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On OK, the loop pops as many entries as the back stack held when
                            // counted, and a fresh MainActivityFragment then replaces the content.
                            // commitAllowingStateLoss avoids an exception if the activity state
                            // has already been saved.
                            FragmentManager fm=getFragmentManager();
                            int count=fm.getBackStackEntryCount();
                            if(count>0){
                                for(int i=count;i>0;i--) {
                                    fm.popBackStackImmediate();
                                }
                            }
                            fm.beginTransaction().replace(R.id.fragment,new MainActivityFragment()).commitAllowingStateLoss();
                        }
                    }).create().show();
                }
            });
            // The socket is closed right after the dialog is posted, without waiting for the user
            // to dismiss it.
            socket.close();
        } catch (IOException e) {
            MainActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is dismissed first so the error dialog is not hidden
                    // behind it when a send fails partway.
                    pd.dismiss();
                    AlertDialog.Builder abuilder=new AlertDialog.Builder(MainActivity.getActivity());
                    abuilder.setTitle(R.string.error);
                    abuilder.setMessage(R.string.socket_closed);
                    abuilder.setNeutralButton(android.R.string.ok,null);
                    abuilder.create().show();
                }
            });

            try {
                // socket is null here when creation failed in the constructor.
                if(socket!=null)
                    socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
    /**
     * Closing the socket from another thread makes a blocked connect or write in run() throw an
     * IOException, which leads to the error dialog.
     */
    public void cancel() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
}
