// Stand-in for Play services' SettingsClient (invented name as the files write it): answers from LocationManager.
package locationapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.TaskCompletionSource;

import location.LocationSettingsRequest;
import locationsettings.SettingsCheckRequest;

public class SettingsApiClient extends GoogleApi {
    public SettingsApiClient(Context context, Activity activity, Api api, Api.ApiOptions options, Settings settings) {
        super(context, activity, api, options, settings);
    }

    /** Success when location is on with the providers the requests need, else a resolvable failure (status 6). */
    public void check(SettingsCheckRequest request, TaskCompletionSource<LocationSettingsRequest> completion) {
        // Reads only LocationManager and ignores alwaysShow and needBle, unlike Play services'
        // SettingsClient, which asks the services.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean on = manager.isLocationEnabled();
        boolean gps = on && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = on && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean usable = on;
        for (LocationRequest r : request.requests) {
            if (r.priority == Priority.PRIORITY_HIGH_ACCURACY) usable &= gps;
            else if (r.priority != Priority.PRIORITY_PASSIVE) usable &= gps || network;
        }
        if (usable) {
            completion.setResult(new LocationSettingsRequest(gps, network));
        } else {
            // Resolving opens system location settings, not Play services' dialog.
            Intent settings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            completion.setException(new ResolvableApiException(new Status(6, "RESOLUTION_REQUIRED", settings)));
        }
    }
}
