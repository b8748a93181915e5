/*
 * Success callback that always returns Unit and forwards only a Location value; null or any other
 * type is ignored without error.
 */
package tracking

import android.location.Location
import app.passenger.support.LocationTracker

/**
 * Feeds the fix of a one-off current-location request to the tracker. The request may succeed with
 * no location; only a real fix reaches the tracker.
 */
class TrackerCallback(val tracker: LocationTracker, val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        (value as? Location)?.let(tracker::onLocation)
        return Unit
    }
}
