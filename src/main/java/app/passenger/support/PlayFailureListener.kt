/*
 * Handles a failed Play services task in one of two roles chosen by kind, casting target and
 * payload to the types that role needs. Kind 0 passes the Firebase user and a callback to
 * deleteUnverifiedUser. Any other kind handles a failed trip-location upload. It clears the
 * service's uploading flag, then, if the ride is still current, either schedules a retry with
 * backoff or stops tracking on a permanent server error.
 */
package app.passenger.support

import android.os.SystemClock
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.functions.FirebaseFunctionsException
import java.util.Locale
import pe.dorravex.app.DorravexNativePlugin
import pe.dorravex.app.PassengerTripLocationService

class PlayFailureListener(
    val kind: Int,
    val target: Any,
    val payload: Any,
) : OnFailureListener {
    override fun onFailure(error: Exception) {
        when (kind) {
            0 ->
                DorravexNativePlugin.deleteUnverifiedUser(
                    target as FirebaseUser,
                    payload as () -> Unit,
                )
            else -> {
                val service = target as PassengerTripLocationService
                val rideId = payload as String

                service.uploading = false
                // A failure for a ride that is no longer current only clears the uploading flag.
                if (PassengerTripLocationService.currentRideId == rideId) {
                    // FAILED_PRECONDITION becomes "failed-precondition". Errors that are not FirebaseFunctionsException
                    // give a null code and are treated as transient.
                    val code = (error as? FirebaseFunctionsException)?.code?.name?.lowercase(Locale.ROOT)?.replace('_', '-')
                    if (code != "failed-precondition" &&
                        code != "permission-denied" &&
                        code != "unauthenticated" &&
                        code != "not-found"
                    ) {
                        // Transient error: back off exponentially, capped at one minute.
                        service.failureCount++
                        val now = SystemClock.elapsedRealtime()
                        // Delay is 2^n × 2000 ms with n clamped to 0–5, then capped. Count 1 gives
                        // 4000 ms, count 4 gives 32000 ms, and count 5 or more gives 64000 ms,
                        // capped to 60000.
                        service.nextRetryAtMs = minOf(60_000L, (1L shl service.failureCount.coerceIn(0, 5)) * 2000L) + now
                    } else {
                        // The reason carries the code, for example "server_not-found".
                        service.stopTracking("server_$code", null)
                    }
                }
            }
        }
    }
}
