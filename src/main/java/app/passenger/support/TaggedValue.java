package app.passenger.support;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import app.interop.TaggedHandler;

/**
 * Pairs an arbitrary value with an integer mode. Equality stays by reference.
 */
public final class TaggedValue extends LocationCallback {
    public final int mode;
    public final Object value;

    public TaggedValue(Object value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    // Each batch of fixes goes to TaggedHandler.notifyListener: mode 0 is the trip service's upload, mode 1 the
    // precise-position tracker.
    @Override
    public void onLocationResult(LocationResult result) {
        new TaggedHandler(result, 0).notifyListener(this);
    }
}
