// Stand-in for Crashlytics' minified Settings (g5.b_2): the settings JSON as read and when.
package g5;

import org.json.JSONObject;

public class b_2 {
    public final JSONObject json;
    public final long readAtMs;

    public b_2(JSONObject json, long readAtMs) {
        this.json = json;
        this.readAtMs = readAtMs;
    }
}
