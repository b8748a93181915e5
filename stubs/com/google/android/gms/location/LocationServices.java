// Stand-in for Play services' LocationServices (the location Api).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.d_2;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API", null, new d_2());

    private LocationServices() {
    }
}
