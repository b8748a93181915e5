// Stand-in for a Play services location constant holder (invented name as the files write it).
package location;

public final class LocationConstants {
    public static final int DEFAULT_VALUE = 0;

    private LocationConstants() {
    }
}
