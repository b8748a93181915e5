// Stand-in for Crashlytics' minified settings-v3 transform (z7.c_2): keeps the JSON with the time it was read.
package z7;

import org.json.JSONObject;

import g5.b_2;

public class c_2 implements g5.c_2 {
    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }

    @Override
    public b_2 m(u9.a_2 clock, JSONObject json) {
        return new b_2(json, clock != null ? clock.a() : System.currentTimeMillis());
    }
}
