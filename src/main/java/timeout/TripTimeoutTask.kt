/*
 * The target is cast by kind. Kind 2 treats it as a TaskCompletionSource and fills it from
 * FirebaseInstallations; any other kind treats it as the trip-location service and stops tracking
 * with reason "expired".
 */
package timeout

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.installations.FirebaseInstallations
import pe.dorravex.app.PassengerTripLocationService
import java.util.concurrent.ExecutionException

/**
 * A deferred step chosen by kind. Kind 2 runs on PushTokenRegistrar's executor and completes the
 * given source with this device's Firebase installation id; kind 3 ends the service's trip
 * tracking once the maximum trip duration has passed.
 */
class TripTimeoutTask(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val completion = target as TaskCompletionSource<String>
                try {
                    // Blocks this worker thread only; the id is created on first use.
                    completion.setResult(Tasks.await(FirebaseInstallations.getInstance().id))
                } catch (error: ExecutionException) {
                    // Tasks.await wraps the id task's failure in ExecutionException. Its cause is
                    // passed on, or the wrapper itself when the cause is missing or not an
                    // Exception.
                    completion.setException(error.cause as? Exception ?: error)
                } catch (error: Exception) {
                    // Covers InterruptedException and the IllegalStateException that Tasks.await
                    // throws on the main thread.
                    completion.setException(error)
                }
            }
            else -> (target as PassengerTripLocationService).stopTracking("expired", null)
        }
    }
}
