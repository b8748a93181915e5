/*
 * Attaches the plugin to its map view and waits, up to a time limit, for the map to signal it is
 * ready before finishing setup. The first holder call runs with StrictMode relaxed, and the old
 * policy is restored in finally. Callback registration must run on the main thread. Setup and
 * onReady run whether or not the signal arrived; after a timeout, applyAfterMapReady runs once the
 * signal finally comes.
 */
package app.maps

import android.os.Looper
import android.os.StrictMode
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

public class MapCreationLambda(val plugin: MapObjects) {

    suspend fun invoke(coroutineScope: CoroutineScope) {
        val mapView = plugin.mapView
        val oldPolicy = StrictMode.getThreadPolicy()
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder(oldPolicy).permitAll().build())
        try {
            val holder = mapView.b
            holder.e(a3.c_2(holder, 0))
            if (holder.a_3 == null) {
                com.getcapacitor.w_2.c(mapView)
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy)
        }
        val holder2 = mapView.b
        holder2.e(a3.c_2(holder2, 1))
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw IllegalStateException("getMapAsync() must be called on the main thread")
        }
        val holder3 = mapView.b
        val existingMap = holder3.a_3 as delegate.MapDelegateHolder?
        if (existingMap != null) {
            existingMap.addCallback(plugin)
        } else {
            // When there is no existing map object, the plugin is appended to the holder's list
            // instead.
            @Suppress("UNCHECKED_CAST")
            (holder3.h_2 as ArrayList<Any?>).add(plugin)
        }
        mapView.setWillNotDraw(false)
        val ready = CompletableDeferred<Unit>()
        coroutineScope.launch {
            // Any failure of receive is swallowed, so ready still completes and the waits below
            // cannot hang on an error.
            runCatching { plugin.mapReady.receive() }
            ready.complete(Unit)
        }
        // Espera como máximo 20 s a que el mapa esté listo.
        val done = withTimeoutOrNull(20000L) { ready.await() } != null
        if (!done) {
            Log.w("CapacitorGoogleMap", "Vialto: Google Maps no respondi\u00f3 en 20 s; create responde igual.")
        }
        runBlocking { plugin.syncMapState() }
        plugin.finishSetup()
        plugin.onReady.invoke(plugin)
        if (done) {
            return
        }
        ready.await()
        runCatching { plugin.applyAfterMapReady() }
    }

}
