/*
 * Holds one upload's ride id and fix and applies them to the service's fields when invoked; it
 * always returns Unit.
 */
package app.passenger.support

import pe.dorravex.app.PassengerTripLocationService

/**
 * The success step of a trip-location upload (updatePassengerWaitingLocation) for one service, ride
 * and sent fix: the upload is no longer in flight and, for the ride still tracked, the fix becomes
 * the last sent one, the upload is counted with its time and the back-off is reset.
 * PlayFailureListener is the failure step.
 */
class LocationUploadSuccess(
    val service: PassengerTripLocationService,
    val rideId: String,
    val sent: SentLocation,
) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? {
        // Cleared before the ride check, so a reply for a ride that is no longer current still
        // lets the next upload start.
        service.uploading = false
        if (PassengerTripLocationService.currentRideId == rideId) {
            service.lastSentLocation = sent
            service.uploadCount++
            service.lastUploadAtMs = System.currentTimeMillis()
            service.failureCount = 0
            service.nextRetryAtMs = 0L
        }
        return Unit
    }
}
