// Stand-in for Play services' GoogleApiClient.OnConnectionFailedListener (minified name as the files write it).
package com.google.android.gms.common.api;

public interface k_2 {
}
