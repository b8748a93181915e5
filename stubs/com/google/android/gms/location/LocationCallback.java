// Stand-in for Play services' LocationCallback: receives each LocationResult.
package com.google.android.gms.location;

/**
 * Play services also has an onLocationAvailability callback on this class; this one offers only
 * onLocationResult.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
