// Stand-in for Play services' TaskApiCall: a remote body with its method key.
package com.google.android.gms.common.api.internal;

public final class TaskApiCall {
    public final RemoteCall remoteCall;
    public final int methodKey;

    TaskApiCall(RemoteCall remoteCall, int methodKey) {
        this.remoteCall = remoteCall;
        this.methodKey = methodKey;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** execute = the remote body, methodKey = the method key; build() makes the call. */
    public static final class Builder {
        public RemoteCall execute;
        public int methodKey;

        public TaskApiCall build() {
            if (execute == null) throw new IllegalArgumentException("execute parameter required");
            return new TaskApiCall(execute, methodKey);
        }
    }
}
