/*
 * Holds one driver position sample; only lat and lng are required. receivedAtMs starts null from
 * parsing and is set later through withReceivedAt, which returns a copy.
 */
package app.passenger.support

data class DriverSample(
    val lat: Double,
    val lng: Double,
    val accuracy: Double?,
    val bearing: Double?,
    val speedMps: Double?,
    val capturedAtMs: Long?,
    val sequence: Long?,
    val deviceHash: String?,
    val receivedAtMs: Long?,
) {
    fun withReceivedAt(receivedAtMs: Long?): DriverSample {
        return copy(receivedAtMs = receivedAtMs)
    }
}
