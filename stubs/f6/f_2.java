// Stand-in for a minified Play services location RemoteCall (c = the last-location read) merged with a kind-switched class.
package f6;

import android.location.Location;

import com.google.android.gms.common.api.internal.m_2;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class f_2 {
    public static final m_2<Object, TaskCompletionSource<Location>> c =
            (client, completion) -> completion.setResult(((FusedLocationProviderClient) client).lastKnownLocation());

    public final int kind;

    public f_2(int kind) {
        this.kind = kind;
    }
}
