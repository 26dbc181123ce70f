/*
 * Stand-in for the support library's FragmentActivity (an AAR Maven cannot put on a class path):
 * hands on to the framework's fragments.
 */
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
