// Stand-in for Google Maps' IGoogleMapDelegate binder proxy.
package app.mapdelegate;

import android.os.IBinder;

import app.binder.BaseProxy;

public class MapDelegateProxy extends BaseProxy {
    public MapDelegateProxy(IBinder remote) {
        super(remote, "com.google.android.gms.maps.internal.IGoogleMapDelegate");
    }
}
