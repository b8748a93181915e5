// Stand-in for Google Maps' pattern segments (type 0: dash, 1: gap) of a given length.
package app.mapoptions;

public class PatternSegment extends PatternItem {
    public final int type;
    public final float length;

    public PatternSegment(int type, float length) {
        this.type = type;
        this.length = length;
    }
}
