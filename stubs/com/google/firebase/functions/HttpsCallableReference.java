// Stand-in for Firebase Functions' HttpsCallableReference (not served by the registries here).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class HttpsCallableReference {
    private final FirebaseFunctions functions;
    private final String name;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    /** Posts data to the callable on a background thread; the task completes from that thread. */
    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        functions.executor.execute(() -> {
            try {
                source.setResult(new HttpsCallableResult(functions.post(name, data)));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
