// Stand-in for Play services' GoogleApi.Settings (minified name as the files write it; c = DEFAULT_SETTINGS).
package com.google.android.gms.common.api;

public final class h {
    public static final h c = new h();
}
