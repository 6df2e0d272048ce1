// Stand-in for the support library's AppCompatActivity: the served support-v4 FragmentActivity, whose
// toolbar becomes the framework's own action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
