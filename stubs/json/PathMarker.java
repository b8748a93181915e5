// Stand-in for kotlinx.serialization JSON's path marker: EMPTY marks an unused path slot.
package json;

public final class PathMarker {
    public static final PathMarker EMPTY = new PathMarker();

    private PathMarker() {
    }
}
