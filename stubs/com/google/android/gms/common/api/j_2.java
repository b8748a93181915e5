// Stand-in for Play services' GoogleApiClient.ConnectionCallbacks (minified name as the files write it).
package com.google.android.gms.common.api;

public interface j_2 {
}
