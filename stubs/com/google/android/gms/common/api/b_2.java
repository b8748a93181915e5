// Stand-in for Play services' Api.ApiOptions.NoOptions (minified name as the files write it; g = NO_OPTIONS).
package com.google.android.gms.common.api;

public final class b_2 implements a_2 {
    public static final b_2 g = new b_2();
}
