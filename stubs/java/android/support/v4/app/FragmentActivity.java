/*
 * Stand-in for the Android support library's android.support.v4.app.FragmentActivity
 * (support-v4). The support library is served only from Google's Maven repository, not from
 * Maven Central, so this plain class takes its place. The app uses no fragments: the class is
 * the framework Activity under the support library's name.
 */
package android.support.v4.app;

import android.app.Activity;

/**
 * Unlike the support library class, this has no getSupportFragmentManager.
 */
public class FragmentActivity extends Activity {
}
