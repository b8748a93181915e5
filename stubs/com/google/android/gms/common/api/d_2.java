// Stand-in for Play services' Api.ClientKey (minified name as the files write it).
package com.google.android.gms.common.api;

public final class d_2 {
}
