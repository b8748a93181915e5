// Stand-in for the Api that Play services' SettingsClient is built with (invented name as the files write it).
package locationapi;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.LocationServices;

public final class LocationApis {
    public static final Api settingsApi = LocationServices.API;

    private LocationApis() {
    }
}
