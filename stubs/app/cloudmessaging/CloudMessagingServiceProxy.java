// Stand-in for the ICloudMessagingService proxy that CloudMessagingClient wraps a binder in.
package app.cloudmessaging;

import android.os.IBinder;
import android.os.IInterface;

public final class CloudMessagingServiceProxy implements IInterface {
    private final IBinder remote;

    public CloudMessagingServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
