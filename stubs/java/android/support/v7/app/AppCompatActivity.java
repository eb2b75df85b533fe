/*
 * Stand-in for the Android support library's android.support.v7.app.AppCompatActivity
 * (appcompat-v7). The support library is served only from Google's Maven repository, not from
 * Maven Central. The app's themes are NoActionBar, so the layout's toolbar becomes the
 * framework action bar: setSupportActionBar hands on to Activity.setActionBar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        // Sets the framework action bar, not an AppCompat one as the support library does.
        setActionBar(toolbar);
    }
}
