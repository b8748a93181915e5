/*
 * Runs after an installation id fetch: it saves the id in the push preferences and starts
 * syncPushToken with it. It returns a task that completes with the same id once the sync task
 * finishes.
 */
package callbacks

import android.content.Context
import app.passenger.support.PushTokenRegistrar
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

/**
 * Keeps a new installation id on the device and syncs it with the backend. The chain resolves with
 * the id whether or not the sync succeeds.
 */
class ContextContinuation(val context: Context, val kind: Int) : Continuation<String, Task<String>> {
    override fun then(task: Task<String>): Task<String> {
        // A failed fetch rethrows here and a null id throws NullPointerException. Either one fails
        // the returned chain before anything is stored.
        val installationId = task.result!!
        // Stored before syncing, so the id is kept locally even if the sync fails.
        context.getSharedPreferences("dorravex_push", Context.MODE_PRIVATE)
            .edit()
            .putString("installation_id", installationId)
            .apply()
        @Suppress("UNCHECKED_CAST")
        val sync = PushTokenRegistrar.syncPushToken(context, installationId) as Task<Any?>
        return sync.continueWith { installationId }
    }
}
