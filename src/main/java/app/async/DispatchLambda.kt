/*
 * Acts as one function object whose behavior depends on variant. Variants 0 and 1 hand a DataEvent
 * to the target's executor as a runnable, and 2 records a failure on a StateHolder and closes its
 * resource. Any other variant wraps a File in a FileHandle built from the target's context. The
 * target and the input must match the chosen variant, or the casts throw ClassCastException.
 */
package app.async

import context.ContextHolder
import events.DataEvent
import java.io.File
import store.FailureResult
import store.FileHandle
import store.StateHolder
import tasks.TaskRunnable
import tasks.TaskRunner

class DispatchLambda(
    val target: Any,
    // Indica qué tipo tiene target y qué hace invoke.
    val variant: Int,
) : (Any?) -> Any {

    override fun invoke(input: Any?): Any {
        when (variant) {
            0 -> {
                val event = input as DataEvent
                val dispatcher = target as EventDispatcher
                dispatcher.executor().execute(DispatchRunnable(dispatcher, event, 0))
                return Unit
            }

            1 -> {
                val event = input as DataEvent
                val runner = target as TaskRunner
                runner.executor().execute(TaskRunnable(runner, event, 0))
                return Unit
            }

            2 -> {
                // A null error skips the failure update, but the resource is still closed if it
                // was ever initialized.
                val error = input as Throwable?
                val holder = target as StateHolder
                if (error != null) {
                    holder.state.update(FailureResult(error))
                }
                if (holder.resource.isInitialized()) {
                    holder.resource.value.close()
                }
                return Unit
            }

            else -> {
                // This is the only variant whose result is not Unit.
                val file = input as File
                return FileHandle((target as ContextHolder).context, file)
            }
        }
    }
}
