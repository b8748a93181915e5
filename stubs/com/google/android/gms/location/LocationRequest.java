// Stand-in for Play services' LocationRequest (the long constructor and the Builder the files call).
package com.google.android.gms.location;

import android.os.WorkSource;

public final class LocationRequest {
    public final int priority;
    public final long intervalMillis;
    public final long minUpdateIntervalMillis;
    public final long maxUpdateDelayMillis;
    public final long durationMillis;
    public final int maxUpdates;
    public final float minUpdateDistanceMeters;
    public final boolean waitForAccurateLocation;
    public final long maxUpdateAgeMillis;
    public final int granularity;

    /** A minUpdateIntervalMillis of -1 means "same as the interval". */
    public LocationRequest(int priority, long intervalMillis, long minUpdateIntervalMillis, long maxUpdateDelayMillis,
            long expireAtRealtimeMillis, long durationMillis, int maxUpdates, float minUpdateDistanceMeters,
            boolean waitForAccurateLocation, long maxUpdateAgeMillis, int granularity, int throttleBehavior,
            boolean bypass, WorkSource workSource, Object impersonation) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
        this.minUpdateIntervalMillis = minUpdateIntervalMillis == -1L ? intervalMillis : Math.min(minUpdateIntervalMillis, intervalMillis);
        this.maxUpdateDelayMillis = maxUpdateDelayMillis;
        this.durationMillis = durationMillis;
        this.maxUpdates = maxUpdates;
        this.minUpdateDistanceMeters = minUpdateDistanceMeters;
        this.waitForAccurateLocation = waitForAccurateLocation;
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
        this.granularity = granularity;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long minUpdateIntervalMillis = -1L;
        private boolean waitForAccurateLocation = true;
        private int granularity = Granularity.GRANULARITY_PERMISSION_LEVEL;

        /**
         * Only the interval is checked here; Play services also rejects a priority outside its
         * four constants.
         */
        public Builder(int priority, long intervalMillis) {
            if (intervalMillis < 0L) throw new IllegalArgumentException("intervalMillis must be greater than or equal to 0");
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        /**
         * Any value is kept here, while Play services rejects values below zero other than -1. A
         * value such as -5 passes the Math.min in the constructor and becomes the minimum
         * interval.
         */
        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            this.waitForAccurateLocation = waitForAccurateLocation;
            return this;
        }

        public Builder setGranularity(int granularity) {
            this.granularity = granularity;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, intervalMillis, Long.MAX_VALUE,
                    Long.MAX_VALUE, Integer.MAX_VALUE, 0f, waitForAccurateLocation, -1L, granularity, 0, false,
                    new WorkSource(), null);
        }
    }
}
