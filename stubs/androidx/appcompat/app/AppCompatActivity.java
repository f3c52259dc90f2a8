// Stand-in for AndroidX AppCompat's AppCompatActivity: the framework Activity is all the screens use.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends the framework Activity directly, unlike AndroidX, where AppCompatActivity extends
 * FragmentActivity and adds AppCompat theming.
 */
public class AppCompatActivity extends Activity {
}
