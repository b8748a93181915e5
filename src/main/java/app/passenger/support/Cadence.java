/*
 * Immutable value holding three location-cadence settings: two long intervals and a double
 * movement threshold. Equality and hashing cover all three fields, so two instances built from the
 * same numbers compare equal and hash alike, and can stand in for each other as map keys.
 */
package app.passenger.support;

public final class Cadence {

    public final long requestIntervalMs;
    public final long minSendIntervalMs;

    public final double minMovementM;

    public Cadence(final long requestIntervalMs, final long minSendIntervalMs, final double minMovementM) {
        this.requestIntervalMs = requestIntervalMs;
        this.minSendIntervalMs = minSendIntervalMs;
        this.minMovementM = minMovementM;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof Cadence)) return false;
        Cadence that = (Cadence) other;
        if (requestIntervalMs != that.requestIntervalMs) return false;
        if (minSendIntervalMs != that.minSendIntervalMs) return false;
        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // equals consistent with the bit-based hash below.
        return Double.compare(minMovementM, that.minMovementM) == 0;
    }

    @Override
    public int hashCode() {
        // Folds each long's high 32 bits into its low bits, the same as Long.hashCode; for example
        // 1000 hashes to 1000 because its high bits are zero.
        int result = (int) (requestIntervalMs ^ (requestIntervalMs >>> 32));
        result = result * 31 + (int) (minSendIntervalMs ^ (minSendIntervalMs >>> 32));
        long temp = Double.doubleToLongBits(minMovementM);
        result = result * 31 + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Cadence(requestIntervalMs=" + requestIntervalMs + ", minSendIntervalMs=" + minSendIntervalMs + ", minMovementM=" + minMovementM + ')';
    }
}
