// Stand-in for Maps' IMapViewDelegate, a type only.
package mapapi;

public interface MapViewDelegate {
}
