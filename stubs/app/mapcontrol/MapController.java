// Stand-in for Google Maps' GoogleMap (app.mapcontrol.MapController): adds overlays with fresh ids; no renderer draws them.
package app.mapcontrol;

import app.mapoptions.CircleOptions;
import app.mapoptions.MarkerOptions;
import app.mapoptions.PolygonOptions;
import app.mapoptions.PolylineOptions;
import app.mapoptions.VisibleRegion;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

public class MapController {
    /** The map's binder delegate. */
    public Object delegate;
    public Object markerClickListener;
    public final VisibleRegion visibleRegion = new VisibleRegion();
    private int nextId;

    private String newId(String prefix) {
        return prefix + (nextId++);
    }

    /**
     * The options are ignored here, as in addMarker and addPolygon, and addPolyline keeps only the
     * points, while GoogleMap applies all options to the new overlay.
     */
    public Circle addCircle(CircleOptions options) {
        return new Circle(newId("ci"));
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(newId("m"));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon(newId("pg"));
    }

    public t3.o_2 addPolyline(PolylineOptions options) {
        t3.o_2 polyline = new t3.o_2(newId("pl"));
        polyline.b(options.points);
        return polyline;
    }

    /** Sets the marker click listener. */
    public void w(Object listener) {
        markerClickListener = listener;
    }

    public Projection getProjection() {
        return new Projection();
    }

    public final class Projection {
        public VisibleRegion getVisibleRegion() {
            return visibleRegion;
        }
    }
}
