// Stand-in for Play services' FusedLocationProviderClient, on top of android.location.LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient extends GoogleApi {
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        this(context, null, LocationServices.API, Api.ApiOptions.NO_OPTIONS, Settings.DEFAULT_SETTINGS);
    }

    public FusedLocationProviderClient(Context context, Activity activity, Api api, Api.ApiOptions options, Settings settings) {
        super(context, activity, api, options, settings);
    }

    private LocationManager manager() {
        checkPermission();
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations.");
        }
    }

    /** Providers a request of this priority listens to. */
    private static List<String> providers(LocationManager manager, int priority) {
        List<String> wanted = new ArrayList<>();
        if (priority == Priority.PRIORITY_PASSIVE) {
            wanted.add(LocationManager.PASSIVE_PROVIDER);
        } else {
            if (priority == Priority.PRIORITY_HIGH_ACCURACY) wanted.add(LocationManager.GPS_PROVIDER);
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        wanted.retainAll(manager.getAllProviders());
        return wanted;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationManager manager = manager();
        removeLocationUpdates(callback);
        Handler handler = new Handler(looper != null ? looper : Looper.myLooper());
        int[] delivered = {0};
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                synchronized (listeners) {
                    if (listeners.get(callback) != this) return;
                }
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                if (++delivered[0] >= request.maxUpdates) removeLocationUpdates(callback);
            }
        };
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        // Only priority, minUpdateIntervalMillis, minUpdateDistanceMeters, maxUpdates and
        // durationMillis shape the updates here. Play services also applies granularity,
        // waitForAccurateLocation and maxUpdateDelayMillis, which this class ignores.
        for (String provider : providers(manager, request.priority)) {
            manager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, request.minUpdateDistanceMeters,
                    listener, handler.getLooper());
        }
        if (request.durationMillis != Long.MAX_VALUE) {
            handler.postDelayed(() -> {
                synchronized (listeners) {
                    if (listeners.get(callback) != listener) return;
                }
                removeLocationUpdates(callback);
            }, request.durationMillis);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /** The newest fix any provider holds, or null. */
    public Location lastKnownLocation() {
        LocationManager manager = manager();
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = location;
            }
        }
        return newest;
    }
}
