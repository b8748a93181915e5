// Stand-in for the Capacitor Google Maps bounds-to-JSON helper MapCoroutine calls: corners and centre as {lat, lng}.
package app.json;

import com.getcapacitor.JSObject;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class JsonConversions {
    private JsonConversions() {
    }

    public static JSObject boundsToJson(LatLngBounds bounds) {
        // Averages plainly: bounds from longitude 170 to −170 give centre 0 here, where
        // LatLngBounds.getCenter gives 180.
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        JSObject json = new JSObject();
        json.put("southwest", point(bounds.southwest));
        json.put("center", point(center));
        json.put("northeast", point(bounds.northeast));
        return json;
    }

    private static JSObject point(LatLng latLng) {
        JSObject json = new JSObject();
        json.put("lat", latLng.latitude);
        json.put("lng", latLng.longitude);
        return json;
    }
}
