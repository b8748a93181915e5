// Stand-in for a minified Play services RemoteCall (invented name as the files write it; kind 15 = location settings check).
package apicalls;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

import location.LocationSettingsRequest;
import locationapi.SettingsApiClient;
import locationsettings.SettingsCheckRequest;

public final class ApiCallBody implements RemoteCall<Object, TaskCompletionSource<LocationSettingsRequest>> {
    public final Object target;
    public final int kind;

    public ApiCallBody(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void accept(Object client, TaskCompletionSource<LocationSettingsRequest> completion) {
        if (kind != 15) throw new UnsupportedOperationException("ApiCallBody kind " + kind);
        ((SettingsApiClient) client).check((SettingsCheckRequest) target, completion);
    }
}
