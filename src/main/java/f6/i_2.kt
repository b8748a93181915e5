// Stand-in for the minified app lambda f6.i_2 that TaggedHandler passes to SuccessCallback (kind 12): the success step
// of the trip-location upload (updatePassengerWaitingLocation) for one service, ride and sent fix. It mirrors the
// failure step in PlayFailureListener: the upload is no longer in flight and, for the ride still tracked, the fix
// becomes the last sent one and the back-off is reset.
package f6

import app.passenger.support.SentLocation
import pe.dorravex.app.PassengerTripLocationService

class i_2(
    val service: PassengerTripLocationService,
    val rideId: String,
    val sent: SentLocation,
) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? {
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
