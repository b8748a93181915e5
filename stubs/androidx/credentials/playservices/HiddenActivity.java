// Stand-in for AndroidX Credential Manager's play-services HiddenActivity.
package androidx.credentials.playservices;

import android.app.Activity;

/**
 * Empty body, where AndroidX's HiddenActivity launches the Play services credential flow.
 */
public class HiddenActivity extends Activity {
}
