// Stand-in for AndroidX AppCompatActivity (minified g.j_2): the activity type the bridge activity and UpdateDownloader use.
package g;

import android.app.Activity;

public class j_2 extends Activity {
}
