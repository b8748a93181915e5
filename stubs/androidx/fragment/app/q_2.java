// Stand-in for AndroidX's Fragment (minified name and members as the files write them).
package androidx.fragment.app;

import android.content.Intent;

public class q_2 {
    /** Set while the fragment is in the middle of creating its view. */
    public boolean b0;

    /** onActivityResult. */
    public void s(int requestCode, int resultCode, Intent data) {
    }
}
