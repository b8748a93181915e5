// App success function (invented name, used by LocationRequester): feeds the one-off fix to the tracker.
package tracking

import android.location.Location
import app.passenger.support.LocationTracker

/**
 * The current-location request may succeed with no location; only a real fix reaches the tracker.
 */
class TrackerCallback(val tracker: LocationTracker, val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        (value as? Location)?.let(tracker::onLocation)
        return Unit
    }
}
