// Stand-in for Play services' GoogleApi (minified name as the files write it): runs an API call here, on this device.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class i_2 {
    public final Context context;
    public final Api api;

    public i_2(Context context, Activity activity, Api api, a_2 options, h settings) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.api = api;
    }

    /** Runs the call's remote body with this API as its client; method 0 = read, 1 = write. */
    @SuppressWarnings("unchecked")
    public Task<Object> c(int method, TaskApiCall call) {
        TaskCompletionSource<Object> completion = new TaskCompletionSource<>();
        try {
            call.remoteCall.accept(this, completion);
        } catch (Exception e) {
            completion.trySetException(e);
        }
        return completion.getTask();
    }
}
