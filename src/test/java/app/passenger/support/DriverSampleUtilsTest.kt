/*
 * Checks DriverSampleUtils ordering and parsing under Robolectric. isNewerThan prefers same-device
 * sequence numbers, falls back to capture time, and lets an untimed sample win only when it has
 * moved. parseSample requires a valid position.
 */
package app.passenger.support

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriverSampleUtilsTest {
    /**
     * Longitude is fixed at -77.0 and the three following fields are null, so only latitude,
     * timestamps, sequence and device hash vary between cases.
     */
    private fun sample(lat: Double, capturedAtMs: Long?, sequence: Long? = null, hash: String? = null, receivedAtMs: Long? = null) =
        DriverSample(lat, -77.0, null, null, null, capturedAtMs, sequence, hash, receivedAtMs)

    @Test
    fun sameDeviceOrdersBySequenceBeforeCaptureTime() {
        val previous = sample(-12.0, 2_000L, sequence = 5, hash = "d1")
        assertTrue(DriverSampleUtils.isNewerThan(sample(-12.0, 1_000L, 6, "d1"), previous, 0L))
        assertFalse(DriverSampleUtils.isNewerThan(sample(-12.0, 9_000L, 4, "d1"), previous, 0L))
        // Another device falls back to capture time.
        assertTrue(DriverSampleUtils.isNewerThan(sample(-12.0, 9_000L, 4, "d2"), previous, 0L))
    }

    @Test
    fun untimedSampleReplacesTimedOneOnlyWhenMovedAfterAMinute() {
        val previous = sample(-12.0, 2_000L, receivedAtMs = 10_000L)
        // 60_000 is 50 s after previous was received and 80_000 is 70 s after; only the moved
        // sample at 70 s counts as newer.
        assertFalse(DriverSampleUtils.isNewerThan(sample(-12.1, null), previous, 60_000L))
        assertFalse(DriverSampleUtils.isNewerThan(sample(-12.0, null), previous, 80_000L))
        assertTrue(DriverSampleUtils.isNewerThan(sample(-12.1, null), previous, 80_000L))
    }

    @Test
    fun parseSampleNeedsOnlyAValidPosition() {
        assertNull(DriverSampleUtils.parseSample({ null }, mapOf("lat" to 91.0, "lng" to 0.0)))
        val parsed = DriverSampleUtils.parseSample({ (it as? Number)?.toLong() },
            mapOf("lat" to -12.0, "lng" to -77.0, "bearing" to -90.0, "sequence" to 1.5, "deviceHash" to " "))!!
        // -90 degrees is normalised to 270. A fractional sequence and a blank device hash are both
        // expected to read as null.
        assertEquals(270.0, parsed.bearing!!, 0.0)
        assertNull(parsed.sequence)
        assertNull(parsed.deviceHash)
    }
}
