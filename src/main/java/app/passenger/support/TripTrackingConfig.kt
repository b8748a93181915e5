/*
 * Maps a trip status string to membership in the active statuses and to one of three polling
 * Cadence values.
 */
package app.passenger.support

import java.util.Collections

object TripTrackingConfig {
    val activeStatuses = setOf(
        "searching_driver",
        "accepted",
        "driver_arrived",
        "in_progress",
        "sos",
    )
    val inProgressStatuses: Set<String> = Collections.singleton("in_progress")

    val defaultPolling =
        Cadence(4_000L, 4_000L, 8.0)

    val fastPolling =
        Cadence(5_000L, 10_000L, 20.0)

    val sosPolling = Cadence(4_000L, 5_000L, 5.0)

    /**
     * sos is checked first because it is not in inProgressStatuses. in_progress gets fastPolling,
     * and null or any other status, active or not, gets defaultPolling.
     */
    fun pollingConfigFor(status: String?): Cadence {
        if (status == "sos") {
            return sosPolling
        }
        return if (status != null && inProgressStatuses.contains(status)) {
            fastPolling
        } else {
            defaultPolling
        }
    }

    fun isActiveStatus(status: String?): Boolean = status != null && activeStatuses.contains(status)
}
