// Stand-in for the support library's MenuItemCompat (support-v4 r7 has no getActionProvider): hands on
// to the framework's own MenuItem.
package android.support.v4.view;

import android.view.ActionProvider;
import android.view.MenuItem;

public class MenuItemCompat {

    public static ActionProvider getActionProvider(MenuItem item) {
        return item.getActionProvider();
    }
}
