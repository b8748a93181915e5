// Stand-in for Google Maps' CircleOptions (app.mapoptions), the fields MapCoroutine fills.
package app.mapoptions;

import java.util.List;

import com.google.android.gms.maps.model.LatLng;

/**
 * Fields start at zero or false, while CircleOptions starts visible, with stroke width 10 and a
 * black stroke.
 */
public class CircleOptions {
    public LatLng center;
    public double radius;
    public float strokeWidth;
    public int strokeColor;
    public int fillColor;
    public float zIndex;
    public boolean visible;
    public boolean clickable;
    public List<PatternItem> strokePattern;
}
