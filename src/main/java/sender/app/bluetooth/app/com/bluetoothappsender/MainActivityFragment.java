/*
 * Lists every installed application sorted by label, each with its icon and a checkbox, and keeps
 * the package names of checked apps in selectedPackages. The button hands that set to a new
 * BluetoothSend fragment, which replaces this one and goes on the back stack. On resume, the
 * activity's search box is set up so that opening it fills its suggestions with the labels of all
 * listed apps. Selection changes and the navigation are passed as runnables to MainActivity.show.
 */
package sender.app.bluetooth.app.com.bluetoothappsender;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class MainActivityFragment extends Fragment implements View.OnClickListener {
    public MainActivityFragment() {
    }
    /**
     * BluetoothSend receives this set object itself, not a copy. Sorting by package name means a
     * package is stored at most once, however often its box is checked.
     */
    private TreeSet<String> selectedPackages=new TreeSet<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        ListView lv_view=(ListView)view.findViewById(R.id.lv_view);
        // A new adapter is built each time the view is created, so the installed apps are loaded
        // and sorted again.
        lv_view.setAdapter(new LVAdapter());
        view.findViewById(R.id.button).setOnClickListener(this);
        return view;
    }
    @Override
    public void onResume(){
        super.onResume();
        Application.get().trackScreenView("/", "MainActivity");
        final SearchBox box=MainActivity.getActivity().getBox();
        // Each resume installs a new listener in place of any earlier one on the shared search
        // box.
        box.setSearchListener(new SearchBox.SearchListener() {

            @Override
            public void onSearchOpened() {
                // Clearing first means that opening the search several times does not add the
                // labels again.
                box.clearSearchable();
                View view=getView();
                if(view!=null){
                    ListView lv=(ListView)view.findViewById(R.id.lv_view);
                    LVAdapter adapter=(LVAdapter)lv.getAdapter();
                    PackageManager pm=MainActivity.getActivity().getPackageManager();
                    // Labels are added in the adapter's sorted order.
                    for(int i=0;i<adapter.getCount();i++){
                        ApplicationInfo info=(ApplicationInfo)adapter.getItem(i);
                        SearchResult sr=new SearchResult(pm.getApplicationLabel(info).toString());
                        box.addSearchable(sr);
                    }
                }
            }

            @Override
            public void onSearchCleared() {

            }

            @Override
            public void onSearchClosed() {
                box.hideCircularly(MainActivity.getActivity());
            }

            @Override
            public void onSearchTermChanged(String term) {

            }

            @Override
            public void onSearch(String result) {

            }

            @Override
            public void onResultClick(SearchResult result) {

            }


        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.button){
            MainActivity.show(new Runnable() {
                @Override
                public void run() {
                    // addToBackStack lets Back return to this list, and commitAllowingStateLoss
                    // avoids an exception if the activity state has already been saved.
                    getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.fragment,new BluetoothSend(selectedPackages)).commitAllowingStateLoss();
                }
            });
        }

    }

    private class LVAdapter extends BaseAdapter{
        private Vector<ApplicationInfo> apps=new Vector<>();
        private PackageManager pm;
        public LVAdapter(){
            pm=MainActivity.getActivity().getPackageManager();
            // All installed applications are listed, system apps included.
            List<ApplicationInfo>packages= pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                apps.add(packageInfo);
            }
            sort(apps);
        }

        private void sort(List<ApplicationInfo> apps) {
            Collections.sort(apps, new Comparator<ApplicationInfo>() {
                @Override
                public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
                    // Labels are compared with String.compareTo, which is case-sensitive, so "Zoo"
                    // sorts before "apple" because uppercase letters come first.
                    return pm.getApplicationLabel(lhs).toString().compareTo(pm.getApplicationLabel(rhs).toString());
                }
            });
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the search code reads items by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null)
                convertView=LayoutInflater.from(MainActivity.getActivity()).inflate(R.layout.package_item,null);
            final ApplicationInfo info=apps.get(position);
            Drawable icon;
            try{
                icon=pm.getApplicationIcon(info);
            }catch (ClassCastException e){
                VectorDrawable v= (VectorDrawable) pm.getApplicationIcon(info);
                icon=v.getCurrent();
            }
            ImageView iv_package_icon=(ImageView)convertView.findViewById(R.id.iv_package_icon);

            try {
                // Only bitmap icons are compressed to PNG, which keeps their transparency, and loaded
                // with rounded corners of radius 8 and margin 2; any other drawable type makes the
                // cast fail and leaves the icon empty.
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The quality value 70 has no effect here, because PNG compression is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, bos);
                // With the placeholder and the error image set to null, the view stays empty while
                // the icon loads and if loading fails.
                Glide.with(MainActivity.getActivity()).load(bos.toByteArray()).bitmapTransform(new RoundedCornersTransformation(MainActivity.getActivity(),8,2)).placeholder(null).error(null).into(iv_package_icon);
            }catch (ClassCastException e){
                iv_package_icon.setImageBitmap(null);
            }
            TextView appname=(TextView)convertView.findViewById(R.id.application_name);
            appname.setText(pm.getApplicationLabel(info));
            CheckBox cb=(CheckBox)convertView.findViewById(R.id.send_app);
            // The listener is replaced before setChecked below, so the callback that setChecked
            // can fire on a recycled row refers to this row's package and not the previous one's.
            cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        MainActivity.show(new Runnable() {
                            @Override
                            public void run() {
                                selectedPackages.add(info.packageName);
                            }
                        });
                    }
                    else{
                        MainActivity.show(new Runnable() {
                            @Override
                            public void run() {
                                selectedPackages.remove(info.packageName);
                            }
                        });
                    }
                }
            });
            // The box shows the stored selection, so a recycled row does not carry over the
            // checked state of the app it showed before.
            cb.setChecked(selectedPackages.contains(info.packageName));
            return convertView;
        }
    }
}
