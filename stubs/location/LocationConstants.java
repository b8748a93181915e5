// Stand-in for an unidentified constant holder (invented name) that LocationTracker reads into an unused local.
package location;

public final class LocationConstants {
    private LocationConstants() {}

    public static final int DEFAULT_VALUE = 0;
}
