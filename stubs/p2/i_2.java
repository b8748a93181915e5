// Stand-in for Firebase Messaging's NotificationParams (written p2.i_2): a message Bundle whose "gcm.n.*" keys
// ("gcm.n.title", "gcm.n.body") carry a notification. Field b is the name list read where the tree uses this
// name for a headers builder (TaggedHandler kind 29).
package p2;

import android.os.Bundle;
import java.util.ArrayList;

public class i_2 {
    public final Bundle a;
    public final ArrayList<String> b = new ArrayList<>();

    public i_2(Bundle bundle) {
        a = bundle;
    }

    /** Whether the bundle carries a notification part. */
    public static boolean C(Bundle bundle) {
        // Any gcm.n. key counts here, unlike Firebase Messaging's set-flag check.
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.n.")) return true;
        }
        return false;
    }
}
