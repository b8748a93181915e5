/*
 * A Runnable that either stops its LocationTracker (kind 0) or starts a timed location request for
 * it. For any other kind it arms the tracker's timeout on its handler and issues a client API call
 * whose success feeds a TrackerCallback. It then subscribes the tracker's stopListener to
 * high-accuracy updates on the main looper. Any exception, including a SecurityException when
 * location permission is missing, stops the tracker instead.
 */
package app.passenger.support

import android.os.Looper
import android.os.WorkSource
import com.google.android.gms.common.api.internal.TaskApiCall
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import tracking.TrackerCallback

class LocationRequester(
    val owner: LocationTracker,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (kind != 0) {
            try {
                val handler = owner.handler
                val client = owner.locationClient
                // Armed before the requests, so the tracker's timeout runs after intervalMs even
                // if no location ever arrives.
                handler.postDelayed(owner.timeoutTask, owner.intervalMs)
                val currentRequest = TaskApiCall.builder().apply {
                    execute = f6.f_2.c
                    methodKey = 2414
                }.build()
                val tracker = owner
                val task = client.doApiCall(0, currentRequest)
                val completion = TrackerCallback(tracker, 9)
                task.addOnSuccessListener(
                    SuccessCallback(completion, 13),
                )
                // The tracker's interval doubles as the request's duration. With intervalMs 15000,
                // both the timeout and the updates end after about 15 seconds. A value of zero or
                // less makes checkArgument throw, and the generic catch turns that into stop().
                val durationMillis = tracker.intervalMs
                Preconditions.checkArgument(durationMillis > 0L, "durationMillis must be greater than 0")
                val request = LocationRequest(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    1000L,
                    Math.min(500L, 1000L),
                    Math.max(0L, 1000L),
                    Long.MAX_VALUE,
                    durationMillis,
                    Int.MAX_VALUE,
                    0.0f,
                    true,
                    -1L,
                    0,
                    0,
                    false,
                    WorkSource(null),
                    null,
                )
                client.requestLocationUpdates(request, tracker.stopListener, Looper.getMainLooper())
                return
            } catch (exception: SecurityException) {
                owner.stop()
                return
            } catch (exception: Exception) {
                owner.stop()
                return
            }
        }
        owner.stop()
    }
}
