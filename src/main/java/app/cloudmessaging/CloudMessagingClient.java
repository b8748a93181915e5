/*
 * Supplies the values the ServiceClient superclass reads to reach the cloud messaging service: the
 * service descriptor, the start action, a minimum APK version, the feature list, a telemetry flag
 * and a way to wrap the bound IBinder. Every override returns a constant or a shared array, except
 * asInterface.
 */
package app.cloudmessaging;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.features.Feature;
import app.gms.ServiceClient;
import app.messagingfeatures.CloudMessagingFeatures;
import app.settings.ClientSettings;

import com.google.android.gms.common.api.j_2;
import com.google.android.gms.common.api.k_2;

public final class CloudMessagingClient extends ServiceClient {
    public CloudMessagingClient(Context context, Looper looper, int clientId, ClientSettings clientSettings, j_2 connectionCallbacks, k_2 connectionFailedListener, int extraFlags) {
        super(context, looper, clientId, clientSettings, connectionCallbacks, connectionFailedListener, extraFlags);
    }

    @Override
    public final int getMinApkVersion() {
        return 261200000;
    }

    @Override
    public final IInterface asInterface(IBinder iBinder) {
        // A null binder yields null rather than a proxy.
        if (iBinder == null) {
            return null;
        }
        // This lookup string must stay equal to getServiceDescriptor. When the lookup returns a
        // CloudMessagingServiceProxy, that object is reused. Any other result, including null,
        // gets a new proxy wrapping the binder.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.cloudmessaging.internal.ICloudMessagingService");
        return queryLocalInterface instanceof CloudMessagingServiceProxy ? (CloudMessagingServiceProxy) queryLocalInterface : new CloudMessagingServiceProxy(iBinder);
    }

    @Override
    public final Feature[] getFeatures() {
        return CloudMessagingFeatures.ALL;
    }

    @Override
    public final String getServiceDescriptor() {
        return "com.google.android.gms.cloudmessaging.internal.ICloudMessagingService";
    }

    /**
     * This action string is used to start the service. It is kept separate from the interface
     * descriptor above.
     */
    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.cloudmessaging.service.START";
    }

    @Override
    public final boolean usesTelemetry() {
        return true;
    }
}
