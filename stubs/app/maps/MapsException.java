// Stand-in for the Capacitor Google Maps error thrown when the map has no bounds to report.
package app.maps;

public class MapsException extends RuntimeException {
    public MapsException(String message) {
        super(message);
    }
}
