// Stand-in for Google Maps' PolylineOptions (app.mapoptions), the fields MapCoroutine fills.
package app.mapoptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields start at zero or false, while PolylineOptions defaults to width 10, black and visible.
 */
public class PolylineOptions {
    public float strokeWidth;
    public int strokeColor;
    public boolean geodesic;
    public Object pattern;
    public float zIndex;
    public List strokePattern;
    public final List points = new ArrayList();
    public final List spans = new ArrayList();
}
