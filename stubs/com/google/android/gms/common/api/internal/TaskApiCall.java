// Stand-in for Play services' TaskApiCall: a remote body with its method key.
package com.google.android.gms.common.api.internal;

public final class TaskApiCall {
    public final m_2 remoteCall;
    public final int methodKey;

    TaskApiCall(m_2 remoteCall, int methodKey) {
        this.remoteCall = remoteCall;
        this.methodKey = methodKey;
    }
}
