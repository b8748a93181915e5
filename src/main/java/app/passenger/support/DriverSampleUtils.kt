/*
 * Turns raw map data into a DriverSample and decides whether a new sample should replace the last
 * one kept. parseSample returns null only when the value is not a map or lat/lng is missing or out
 * of range. Any other bad field just becomes null. isNewerThan orders samples by sequence from the
 * same device, then by capture time, then by receive time and movement.
 */
package app.passenger.support

import kotlin.math.floor

object DriverSampleUtils {
    /**
     * Membership is an exact, case-sensitive string match.
     */
    val ACTIVE_STATUSES = setOf("accepted", "driver_arrived", "in_progress", "sos")

    /**
     * readLong is supplied by the caller to convert capturedAt; only results above zero are kept.
     */
    fun parseSample(readLong: (Any?) -> Long?, value: Any?): DriverSample? {
        val map = value as? Map<*, *> ?: return null
        val lat = (map["lat"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= -90.0 && it <= 90.0 } ?: return null
        val lng = (map["lng"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= -180.0 && it <= 180.0 } ?: return null
        val accuracy = (map["accuracy"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 }
        // Wraps any finite angle into [0, 360): -90 gives (-90 + 360) % 360 = 270, and 450 gives
        // (90 + 360) % 360 = 90.
        val bearing = (map["bearing"] as? Number)?.toDouble()?.takeIf { it.isFinite() }?.let { ((it % 360.0) + 360.0) % 360.0 }
        val speedMps = (map["speedMps"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 }
        val capturedAtMs = readLong(map["capturedAt"])?.takeIf { it > 0L }
        // Must be a whole number from 0 to 2^53−1, the largest integer a double holds exactly, so
        // 3.5 or -1 become null.
        val sequence = (map["sequence"] as? Number)?.toDouble()
            ?.takeIf { it.isFinite() && it >= 0.0 && it <= 9_007_199_254_740_991.0 && floor(it) == it }
            ?.toLong()
        // A blank or whitespace-only hash counts as absent; a kept hash is stored untrimmed.
        val deviceHash = (map["deviceHash"] as? String)?.takeIf { it.trim().isNotEmpty() }

        return DriverSample(lat, lng, accuracy, bearing, speedMps, capturedAtMs, sequence, deviceHash, receivedAtMs = null)
    }

    fun isNewerThan(sample: DriverSample, previous: DriverSample?, receivedAtMs: Long): Boolean {
        if (previous == null) return true
        val lat = sample.lat
        val lng = sample.lng
        val capturedAtMs = sample.capturedAtMs
        val sequence = sample.sequence
        val deviceHash = sample.deviceHash
        val prevLat = previous.lat
        val prevLng = previous.lng
        val prevCapturedAtMs = previous.capturedAtMs
        // Samples from the same device are ordered by sequence first, then by capture time.
        return if (sequence != null && previous.sequence != null && deviceHash != null && deviceHash == previous.deviceHash) {
            if (sequence != previous.sequence) {
                sequence > previous.sequence
            } else {
                // With equal sequences, the sample wins only with a strictly later capture time; a
                // sample without one never wins.
                capturedAtMs != null && (prevCapturedAtMs == null || capturedAtMs > prevCapturedAtMs)
            }
        } else if (capturedAtMs != null && prevCapturedAtMs != null) {
            capturedAtMs > prevCapturedAtMs
        } else if (capturedAtMs == null && prevCapturedAtMs != null) {
            val prevReceivedAtMs = previous.receivedAtMs
            prevReceivedAtMs != null && receivedAtMs - prevReceivedAtMs > 60_000L && (lat != prevLat || lng != prevLng)
        } else {
            // Reached when the previous sample has no capture time; a new timestamp wins,
            // otherwise any change in position does.
            capturedAtMs != null || lat != prevLat || lng != prevLng
        }
    }
}
