// Stand-in for the Capacitor Google Maps circle item as the map fragments read it.
package app.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

public class CircleItem {
    public Object tag;
    public Circle circle;
    public int fillColor;
    public int strokeColor;
    public float strokeWidth;
    public float zIndex;
    public boolean clickable;
    public double radius;
    public LatLng latLng;
}
