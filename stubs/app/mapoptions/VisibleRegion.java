// Stand-in for Google Maps' VisibleRegion: its bounds.
package app.mapoptions;

import com.google.android.gms.maps.model.LatLngBounds;

public class VisibleRegion {
    public LatLngBounds latLngBounds;
}
