// Stand-in for Firebase Messaging's RemoteMessage (written p6.v by the app): a = the raw Bundle, c() = data
// entries (every String extra except "google.*", "gcm.*", "from", "collapse_key"), c = notification part.
package p6;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public class v {
    public final Bundle a;
    public j_2 c;

    public v(Bundle bundle) {
        a = bundle;
    }

    public Map<String, String> c() {
        Map<String, String> data = new HashMap<>();
        for (String key : a.keySet()) {
            Object value = a.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
