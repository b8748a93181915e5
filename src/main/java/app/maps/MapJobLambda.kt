/*
 * Adds one marker to the map, and rebuilds all registered markers on the map. Both classes compute
 * marker options on the IO dispatcher and await them before calling addMarker. Both run their work
 * on the scope's algorithm between e() and f(), with f() in finally, and then call cluster().
 * MapJobLambda records the new marker in plugin.markers under its map id and reports that id.
 */
package app.maps

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class MapJobLambda(
    val plugin: MapObjects,
    val marker: MarkerItem,
    val idRef: Ref.ObjectRef<String>,
    val callback: (Any?) -> Unit
) {

    suspend fun invoke(coroutineScope: CoroutineScope?) {
        val item = this.marker
        // Las opciones del marcador se preparan fuera del hilo principal.
        val options = CoroutineScope(Dispatchers.IO).async { plugin.markerOptions(item) }
        val job = this.plugin.googleMap?.addMarker(options.await())
        item.marker = job
        // When scope is set, the newly added marker is removed again and the item is handed to the
        // scope's cache before re-clustering.
        if (this.plugin.scope != null) {
            job?.remove()
            val poolScope = this.plugin.scope
            if (poolScope != null) {
                val algorithm = poolScope.d
                algorithm.e()
                try {
                    val cache = algorithm.c
                    if (cache.c.h(item)) {
                        cache.d.c(-1)
                    }
                } finally {
                    algorithm.f()
                }
            }
            val poolScope2 = this.plugin.scope
            if (poolScope2 != null) {
                poolScope2.cluster()
            }
        }
        val jobs = this.plugin.markers
        // The !! requires googleMap to be present and addMarker to return a marker. The same id
        // goes to idRef and to the callback.
        jobs.set(job!!.id, item)
        val id = job.id
        this.idRef.element = id
        this.callback.invoke(Result.success(id))
    }

}

class MarkerRefreshLambda(
    val plugin: MapObjects,
    val callback: (Any?) -> Unit
) {

    suspend fun invoke(coroutineScope: CoroutineScope?) {
        val jobs = this.plugin.markers
        val poolScope = this.plugin.scope
        if (poolScope != null) {
            val algorithm = poolScope.d
            algorithm.e()
            try {
                algorithm.h()
            } finally {
                algorithm.f()
            }
        }
        val poolScope2 = this.plugin.scope
        if (poolScope2 != null) {
            poolScope2.cluster()
        }
        // scope is cleared after the final cluster call, so later MapJobLambda runs skip the
        // clustering branch until scope is set again.
        this.plugin.scope = null
        this.plugin.googleMap?.w(this.plugin)
        if (jobs.isEmpty()) {
            this.callback.invoke(null)
            return
        }
        // Vuelve a crear en el mapa cada marcador registrado.
        for (entry in jobs.entries) {
            val value = entry.value
            val options = CoroutineScope(Dispatchers.IO).async { plugin.markerOptions(value) }
            value.marker = this.plugin.googleMap?.addMarker(options.await())
        }
        this.callback.invoke(null)
    }

}
