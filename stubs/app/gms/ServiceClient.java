// Stand-in for Play services' GmsClient (app.gms.ServiceClient): the constructor and the members CloudMessagingClient overrides.
package app.gms;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.features.Feature;
import app.settings.ClientSettings;

/**
 * Only stores its arguments; unlike Play services' GmsClient, it never connects or binds to the
 * service.
 */
public abstract class ServiceClient {
    public final Context context;
    public final Looper looper;
    public final int clientId;
    public final ClientSettings clientSettings;
    public final Object connectionCallbacks;
    public final Object connectionFailedListener;
    public final int extraFlags;

    public ServiceClient(Context context, Looper looper, int clientId, ClientSettings clientSettings,
            Object connectionCallbacks, Object connectionFailedListener, int extraFlags) {
        this.context = context;
        this.looper = looper;
        this.clientId = clientId;
        this.clientSettings = clientSettings;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
        this.extraFlags = extraFlags;
    }

    public abstract int getMinApkVersion();

    public abstract IInterface asInterface(IBinder binder);

    public abstract Feature[] getFeatures();

    public abstract String getServiceDescriptor();

    public abstract String getStartServiceAction();

    public abstract boolean usesTelemetry();
}
