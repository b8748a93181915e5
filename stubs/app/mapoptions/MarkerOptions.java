// Stand-in for Google Maps' MarkerOptions, the value MapObjects.markerOptions builds for addMarker.
package app.mapoptions;

public class MarkerOptions {
}
