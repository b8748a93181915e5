package app.maps2

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class MapJobLambda(
    val plugin: MapObjects,
    val marker: CircleItem,
    val idRef: Ref.ObjectRef<String>,
    val callback: ResultCallback
) {

    /**
     * Builds the marker options on the IO dispatcher, adds the marker to the map, registers it
     * under its id and reports that id.
     */
    suspend fun invoke(coroutineScope: CoroutineScope?) {
        val item = this.marker
        // Las opciones del marcador se preparan fuera del hilo principal.
        val options = CoroutineScope(Dispatchers.IO).async { plugin.buildMarkerOptions(item) }
        val job = this.plugin.map?.b(options.await())
        item.mapMarker = job
        if (this.plugin.scope != null) {
            job?.e()
            val poolScope = this.plugin.scope
            if (poolScope != null) {
                val algorithm = poolScope.d
                algorithm.e()
                // f() sits in finally so it runs even when the lookup or update throws.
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
                poolScope2.c()
            }
        }
        val jobs = this.plugin.jobs
        // If map is null or returns null, this throws before the registry, idRef or callback are
        // touched.
        jobs.set(job!!.a(), item)
        val id = job.a()
        // idRef is set before the callback runs, so it already holds the id when success is
        // reported.
        this.idRef.element = id
        this.callback.invoke(Result.success(id))
    }

}

class MarkerRefreshLambda(
    val plugin: MapObjects,
    val callback: ResultCallback
) {

    suspend fun invoke(coroutineScope: CoroutineScope?) {
        val jobs = this.plugin.jobs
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
            poolScope2.c()
        }
        // With scope cleared, later MapJobLambda calls skip the block guarded by scope.
        this.plugin.scope = null
        this.plugin.map?.w(this.plugin)
        // An empty registry still reports completion once.
        if (jobs.isEmpty()) {
            this.callback.invoke(null)
            return
        }
        // Vuelve a crear en el mapa cada marcador registrado.
        for (entry in jobs.entries) {
            val value = entry.value
            val options = CoroutineScope(Dispatchers.IO).async { plugin.buildMarkerOptions(value) }
            value.mapMarker = this.plugin.map?.b(options.await())
        }
        this.callback.invoke(null)
    }

}
