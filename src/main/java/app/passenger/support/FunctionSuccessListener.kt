/*
 * Adapts a Kotlin function to a Play Services success listener; the function's return value is
 * discarded.
 */
package app.passenger.support

import com.google.android.gms.tasks.OnSuccessListener

/**
 * An OnSuccessListener that hands a task's result to a function; kind only tells its call sites
 * apart.
 */
class FunctionSuccessListener(val function: (Any?) -> Any?, val kind: Int) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
