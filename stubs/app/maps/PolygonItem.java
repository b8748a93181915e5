// Stand-in for the Capacitor Google Maps polygon item as the map fragments read it.
package app.maps;

import java.util.ArrayList;
import java.util.List;

import app.mapoptions.PatternItem;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

public class PolygonItem {
    public Object tag;
    public Polygon polygon;
    public List<PatternItem> strokePattern;
    public int strokeColor;
    public float strokeWidth;
    public float zIndex;
    public boolean clickable;
    public int fillColor;
    public final ArrayList<List<LatLng>> points = new ArrayList<>();
}
