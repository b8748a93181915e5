// Stand-in for Maps' creator lookup (CreatorProvider.getCreator): no maps renderer exists on this host.
package creator;

import android.content.Context;
import android.os.RemoteException;

import availability.ServicesUnavailableException;
import com.google.android.gms.maps.GoogleMapOptions;
import deferred.WrappedContext;
import mapapi.MapViewDelegate;

public final class CreatorProvider {
    private CreatorProvider() {
    }

    /**
     * Ignores both arguments and always throws, unlike Maps, which can return a creator.
     */
    public static Creator getCreator(Context context, Object renderer) throws ServicesUnavailableException {
        throw new ServicesUnavailableException("No maps renderer on this host");
    }

    public interface Creator {
        MapViewDelegate newMapViewDelegate(WrappedContext context, GoogleMapOptions options) throws RemoteException;
    }
}
