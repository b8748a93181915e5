// Stand-in for the Capacitor Google Maps marker item as the map fragments read it.
package app.maps;

import com.google.android.gms.maps.model.Marker;

public class MarkerItem {
    public Marker marker;
}
