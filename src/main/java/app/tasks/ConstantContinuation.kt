/*
 * Task continuation that always returns value, whatever the task's outcome; toString gives value
 * only when kind is 0.
 */
package app.tasks

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

class ConstantContinuation(val value: String, val kind: Int) : Continuation<Any?, Any?> {

    override fun then(task: Task<Any?>): Any = value
    override fun toString(): String = when (kind) {
        0 -> value
        else -> super.toString()
    }
}
