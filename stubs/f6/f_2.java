// Stand-in for a minified class merging Play services location's last-location RemoteCall (c) and Crashlytics' default settings transform.
package f6;

import android.location.Location;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import g5.b_2;

public final class f_2 implements g5.c_2 {
    public static final RemoteCall<Object, TaskCompletionSource<Location>> c =
            (client, completion) -> completion.setResult(((FusedLocationProviderClient) client).lastKnownLocation());

    public final int kind;

    public f_2(int kind) {
        this.kind = kind;
    }

    /** Default settings: the given JSON is not read. */
    @Override
    public b_2 m(u9.a_2 clock, JSONObject json) {
        return new b_2(new JSONObject(), clock != null ? clock.a() : System.currentTimeMillis());
    }
}
