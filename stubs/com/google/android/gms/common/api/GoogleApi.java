// Stand-in for Play services' GoogleApi: runs an API call here, on this device.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleApi {
    public final Context context;
    public final Api api;

    public GoogleApi(Context context, Activity activity, Api api, Api.ApiOptions options, Settings settings) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.api = api;
    }

    /** Runs the call's remote body with this API as its client; method 0 = read, 1 = write. */
    @SuppressWarnings("unchecked")
    public Task<Object> doApiCall(int method, TaskApiCall call) {
        TaskCompletionSource<Object> completion = new TaskCompletionSource<>();
        try {
            // Runs the body at once on the calling thread and ignores method. Play services'
            // GoogleApi sends it through its connection manager.
            call.remoteCall.accept(this, completion);
        } catch (Exception e) {
            completion.trySetException(e);
        }
        return completion.getTask();
    }

    /** The API's client settings. */
    public static final class Settings {
        public static final Settings DEFAULT_SETTINGS = new Settings();
    }
}
