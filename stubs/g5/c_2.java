// Stand-in for Crashlytics' minified SettingsJsonTransform (g5.c_2): turns settings JSON into settings.
package g5;

import org.json.JSONException;
import org.json.JSONObject;

public interface c_2 {
    b_2 m(u9.a_2 clock, JSONObject json) throws JSONException;
}
