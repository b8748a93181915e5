/*
 * Immutable value holding one position: coordinates in degrees, an accuracy radius in meters and a
 * capture time in epoch milliseconds. LocationTracker builds one for each incoming Location and
 * keeps the best of them as lastFix.
 */
package app.passenger.support;

public final class LocationFix {
    public final double latitude;
    public final double longitude;
    public final double accuracyMeters;
    public final long capturedAtMs;

    public LocationFix(double latitude, double longitude, double accuracyMeters, long capturedAtMs) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracyMeters = accuracyMeters;
        this.capturedAtMs = capturedAtMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LocationFix)) return false;
        LocationFix o = (LocationFix) other;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        // This keeps equals reflexive and in agreement with Double.hashCode.
        if (Double.compare(this.latitude, o.latitude) != 0) return false;
        if (Double.compare(this.longitude, o.longitude) != 0) return false;
        if (Double.compare(this.accuracyMeters, o.accuracyMeters) != 0) return false;
        if (this.capturedAtMs != o.capturedAtMs) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the same four fields that equals compares, using the usual 31 multiplier, so equal
        // fixes always hash alike.
        int result = Double.hashCode(this.latitude);
        result = (result * 31) + Double.hashCode(this.longitude);
        result = (result * 31) + Double.hashCode(this.accuracyMeters);
        result = (result * 31) + Long.hashCode(this.capturedAtMs);
        return result;
    }

    @Override
    public final String toString() {
        return "Fix(lat=" + this.latitude + ", lng=" + this.longitude
                + ", accuracyM=" + this.accuracyMeters
                + ", capturedAtMs=" + this.capturedAtMs + ")";
    }
}
