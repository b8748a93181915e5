/*
 * Immutable record of a latitude and longitude pair and the elapsed-time stamp, in milliseconds,
 * attached to it, with value equality over all three fields.
 */
package app.passenger.support;

public final class SentLocation {

    public final double lat;
    public final double lng;

    public final long atElapsedMs;

    public SentLocation(final double lat, final double lng, final long atElapsedMs) {
        this.lat = lat;
        this.lng = lng;
        this.atElapsedMs = atElapsedMs;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof SentLocation)) return false;
        SentLocation that = (SentLocation) other;
        // Double.compare makes a NaN coordinate equal to itself and 0.0 unequal to -0.0, which
        // keeps equals consistent with hashCode, since hashCode hashes the raw bits.
        if (Double.compare(lat, that.lat) != 0) return false;
        if (Double.compare(lng, that.lng) != 0) return false;
        return atElapsedMs == that.atElapsedMs;
    }

    @Override
    public int hashCode() {
        int result;
        long temp = Double.doubleToLongBits(lat);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lng);
        result = result * 31 + (int) (temp ^ (temp >>> 32));
        result = result * 31 + (int) (atElapsedMs ^ (atElapsedMs >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The printed prefix is Sent, not the class name.
        return "Sent(lat=" + lat + ", lng=" + lng + ", atElapsedMs=" + atElapsedMs + ')';
    }
}
