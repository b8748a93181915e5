// Stand-in for kotlinx.coroutines' minified Flow (a9.c_2): b collects into a collector.
package a9

interface c_2<T> {
    suspend fun b(collector: d_2<T>)
}
