// Stand-in for Play services' GoogleApiAvailability (availability.AvailabilityChecker) as com.getcapacitor.w_2 calls it.
package availability;

import android.content.Context;
import android.content.Intent;

public class AvailabilityChecker {
    public static final int requiredVersion = 0;

    /** Status of Play services on this device: 0 (success), as the stand-ins serve Play services here. */
    public int checkAvailability(Context context, int minVersion) {
        return 0;
    }

    /** No resolution is offered on this host. */
    public Intent getResolutionIntent(int status, Context context, String tag) {
        return null;
    }
}
