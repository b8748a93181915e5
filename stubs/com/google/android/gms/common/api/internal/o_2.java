// Stand-in for Play services' TaskApiCall.Builder (minified name as the files write it: c = run, b = method key, a() = build).
package com.google.android.gms.common.api.internal;

public final class o_2 {
    public m_2 c;
    public int b;

    public static o_2 b() {
        return new o_2();
    }

    public TaskApiCall a() {
        if (c == null) throw new IllegalArgumentException("execute parameter required");
        return new TaskApiCall(c, b);
    }
}
