// Stand-in for the job helpers MapCoroutine calls: the context's kotlinx Job and a completion handler on it.
package app.coroutinejobs;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

public final class Jobs {
    private Jobs() {
    }

    public static Job getJob(CoroutineContext context) {
        return JobKt.getJob(context);
    }

    public static DisposableHandle invokeOnCompletion(Job job, boolean onCancelling, ThreadState handler) {
        return job.invokeOnCompletion(onCancelling, true, handler);
    }
}
