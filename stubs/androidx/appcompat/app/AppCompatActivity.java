// Stand-in for AndroidX AppCompatActivity: the activity type the bridge activity and UpdateDownloader use.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends Activity directly and adds nothing, where AndroidX's AppCompatActivity extends
 * FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
