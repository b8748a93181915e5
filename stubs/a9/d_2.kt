// Stand-in for kotlinx.coroutines' minified FlowCollector (a9.d_2), a type only for the fragments.
package a9

interface d_2<T>
