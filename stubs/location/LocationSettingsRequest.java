// Stand-in for Play services' LocationSettingsResponse (the files name it location.LocationSettingsRequest).
package location;

public final class LocationSettingsRequest {
    public final boolean gpsUsable;
    public final boolean networkLocationUsable;

    public LocationSettingsRequest(boolean gpsUsable, boolean networkLocationUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
    }
}
