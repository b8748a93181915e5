// Stand-in for Play services' Api.ApiOptions (minified name as the files write it).
package com.google.android.gms.common.api;

public interface a_2 {
}
