// Stand-in for Maps' OnMapReadyCallback, a type the map fragments queue.
package callback;

public interface MapReadyCallback {
}
