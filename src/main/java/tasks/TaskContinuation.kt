/*
 * Checks a fetched installation id and rewraps it in an already completed task. An exception
 * thrown here becomes the failure of the task the continuation produces, for both empty and
 * whitespace-only ids.
 */
package tasks

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Passes a fetched installation id on; a failed fetch or a blank id fails the chain.
 */
class TaskContinuation(val kind: Int) : Continuation<String, Task<String>> {
    override fun then(task: Task<String>): Task<String> {
        // task.result rethrows the fetch failure.
        val installationId = task.result
        if (installationId.isNullOrBlank()) throw IllegalStateException("installation_unavailable")
        return Tasks.forResult(installationId)
    }
}
