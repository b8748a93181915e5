/*
 * Collects fused location updates and keeps the single best fix until stop delivers it. onLocation
 * filters each Location for validity and freshness, then replaces lastFix only when the new fix
 * wins on accuracy or recency. The body of stop runs at most once: it cancels the pending
 * timeoutTask on the main-thread handler, unregisters the location callback and passes lastFix,
 * possibly null, to the callback. After stop, onLocation ignores any further updates.
 */
package app.passenger.support;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import location.LocationConstants;

import results.Failures;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LocationTracker {
    public final double minAccuracyM;
    public final long intervalMs;
    public final long maxAgeMs;
    public final boolean highAccuracy;
    public final BooleanResultFunction callback;
    public final FusedLocationProviderClient locationClient;
    public final Handler handler;
    public final AtomicBoolean stopped;
    public LocationFix lastFix;
    public final LocationRequester timeoutTask;
    public final TaggedValue stopListener;

    public LocationTracker(Context context, double minAccuracyM, long intervalMs, long maxAgeMs,
                    boolean highAccuracy, BooleanResultFunction callback) {
        this.minAccuracyM = minAccuracyM;
        this.intervalMs = intervalMs;
        this.maxAgeMs = maxAgeMs;
        this.highAccuracy = highAccuracy;
        this.callback = callback;
        int locationConstant = LocationConstants.DEFAULT_VALUE;
        GoogleApi.Settings settings = GoogleApi.Settings.DEFAULT_SETTINGS;
        Api locationApi = LocationServices.API;
        Api.ApiOptions options = Api.ApiOptions.NO_OPTIONS;
        this.locationClient = new FusedLocationProviderClient(context, null, locationApi, options, settings);
        // A main-looper Handler, so removeCallbacks in stop cancels whatever timeoutTask post is
        // queued on it.
        this.handler = new Handler(Looper.getMainLooper());
        this.stopped = new AtomicBoolean(false);
        this.timeoutTask = new LocationRequester(this, 0);
        this.stopListener = new TaggedValue(this, 1);
    }

    public final void onLocation(Location location) {
        if (this.stopped.get()) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // A Location without accuracy gets NaN, which fails the finiteness check below, so such
        // fixes are always dropped.
        double accuracyMeters = location.hasAccuracy() ? location.getAccuracy() : Double.NaN;
        long time = location.getTime();
        // A provider time of 0 or less is treated as missing, and the capture time falls back to
        // the current clock.
        Long providerMs = time > 0 ? time : null;
        long capturedAtMs = providerMs != null ? providerMs : nowMs;
        LocationFix fix = new LocationFix(latitude, longitude, accuracyMeters, capturedAtMs);
        // Reject non-finite, out-of-range, inaccurate, stale or future-dated fixes.
        if (!(Math.abs(latitude) <= Double.MAX_VALUE && Math.abs(longitude) <= Double.MAX_VALUE
                && latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0
                && Math.abs(accuracyMeters) <= Double.MAX_VALUE && accuracyMeters >= 0.0
                && accuracyMeters <= 5000.0 && nowMs - capturedAtMs <= this.maxAgeMs
                && capturedAtMs <= nowMs + 10000L)) return;
        // With a previous accuracy of 10 m, a 9.4 m fix replaces it because it is below 9.5. A 12
        // m fix replaces it only if captured later, since it is within 13. A 13.5 m fix is always
        // dropped.
        LocationFix prev = this.lastFix;
        if (prev != null) {
            double prevAccuracy = prev.accuracyMeters;
            // Keep the new fix only if it is clearly more accurate, or about as accurate and newer.
            if (!(accuracyMeters < prevAccuracy - 0.5)
                    && (!(accuracyMeters <= prevAccuracy + 3.0) || capturedAtMs <= prev.capturedAtMs)) return;
        }
        this.lastFix = fix;
    }

    public final void stop() {
        // compareAndSet lets only the first caller through, so the callback fires once even if
        // stop is called repeatedly or from two threads.
        if (!this.stopped.compareAndSet(false, true)) return;
        this.handler.removeCallbacks(this.timeoutTask);
        // A failure to unregister is recorded through Failures.capture and does not keep the
        // callback from being delivered.
        try {
            this.locationClient.removeLocationUpdates(this.stopListener);
        } catch (Throwable t) {
            Failures.capture(t);
        }
        this.callback.invoke(this.lastFix);
    }
}
