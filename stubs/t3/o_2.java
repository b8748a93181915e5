// Stand-in for Google Maps' minified Polyline (t3.o_2): an id, a tag and its points (b = setPoints).
package t3;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.LatLng;

public class o_2 {
    public final String id;
    public Object tag;
    public List<LatLng> points = new ArrayList<>();

    public o_2(String id) {
        this.id = id;
    }

    public void b(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }
}
