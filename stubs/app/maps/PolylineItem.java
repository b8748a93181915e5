// Stand-in for the Capacitor Google Maps polyline item as the map fragments read it.
package app.maps;

import java.util.ArrayList;

import com.google.android.gms.maps.model.LatLng;

public class PolylineItem {
    public Object tag;
    public t3.o_2 polyline;
    public float strokeWidth;
    public int strokeColor;
    public boolean geodesic;
    public Object pattern;
    public float zIndex;
    public boolean dotted;
    public final ArrayList<LatLng> points = new ArrayList<>();
    public final ArrayList<StyleSpan> styleSpans = new ArrayList<>();
}
