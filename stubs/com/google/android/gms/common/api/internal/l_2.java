// Stand-in for Play services' ListenerHolder.Notifier (minified name as the files write it).
package com.google.android.gms.common.api.internal;

public interface l_2<L> {
    void g(L listener);
}
