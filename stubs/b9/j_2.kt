// Stand-in for kotlinx.coroutines' minified SafeCollector (b9.j_2): wraps a collector with the collecting context.
package b9

import kotlin.coroutines.CoroutineContext

class j_2<T>(@JvmField val collector: a9.d_2<T>, @JvmField val collectContext: CoroutineContext) : a9.d_2<T> {
    /** Nothing is held between emissions here, so there is nothing to release. */
    fun releaseIntercepted() {
    }
}
