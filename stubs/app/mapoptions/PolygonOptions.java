// Stand-in for Google Maps' PolygonOptions (app.mapoptions), the fields MapCoroutine fills.
package app.mapoptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields start at zero, while PolygonOptions defaults to stroke width 10 and a black stroke.
 */
public class PolygonOptions {
    public List<PatternItem> strokePattern;
    public int strokeColor;
    public float strokeWidth;
    public float zIndex;
    public boolean clickable;
    public int fillColor;
    public final List points = new ArrayList();
    public final List holes = new ArrayList();
}
