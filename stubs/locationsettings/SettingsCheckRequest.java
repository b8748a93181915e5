// Stand-in for Play services' LocationSettingsRequest (invented name as the files write it).
package locationsettings;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

public final class SettingsCheckRequest {
    public final List<LocationRequest> requests;
    public final boolean alwaysShow;
    public final boolean needBle;

    public SettingsCheckRequest(List<LocationRequest> requests, boolean alwaysShow, boolean needBle) {
        this.requests = new ArrayList<>(requests);
        this.alwaysShow = alwaysShow;
        this.needBle = needBle;
    }
}
