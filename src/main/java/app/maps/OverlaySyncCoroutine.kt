/*
 * Adds a batch of overlay items to the owner's map and reports the created object ids through a
 * callback. The variant selects the kind: 0 circles, 1 markers, 2 polygons, anything else
 * polylines. For each item, its options are built on the IO dispatcher, then awaited and added to
 * owner.googleMap. The created object is linked back to the item, registered by id in the owner's
 * matching map, and its id is appended to result. The callback fires once, after the loop, with
 * the accumulated list.
 */
package app.maps

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class OverlaySyncCoroutine(
    private val items: ArrayList<*>,
    private val callback: (Result<List<String>>) -> Unit,
    private val result: ArrayList<String>,
    private val owner: MapObjects,
    private val variant: Int,
) {

    /**
     * Reorders the arguments and fixes variant to 1, so instances built this way always add
     * markers.
     */
    constructor(items: ArrayList<*>, owner: MapObjects, callback: (Result<List<String>>) -> Unit, result: ArrayList<String>) :
        this(items, callback, result, owner, 1)

    // Options are built on the IO dispatcher; they are only awaited and added when a map is attached.
    suspend operator fun invoke(scope: CoroutineScope) {
        when (variant) {
            0 -> {
                for (item in items) {
                    val circleItem = item as CircleItem
                    val options = CoroutineScope(Dispatchers.IO).async { owner.circleOptions(circleItem) }
                    val created = owner.googleMap?.addCircle(options.await())
                    created?.tag = circleItem.tag
                    circleItem.circle = created
                    // Keying by the created circle's id lets the owner look up the item from a map
                    // object.
                    owner.circles[created!!.id] = circleItem
                    result.add(created.id)
                }
                callback(Result.success(result))
            }
            1 -> {
                for (item in items) {
                    val markerItem = item as MarkerItem
                    val options = CoroutineScope(Dispatchers.IO).async { owner.markerOptions(markerItem) }
                    val created = owner.googleMap?.addMarker(options.await())
                    markerItem.marker = created
                    // When no marker is created, the item gets no registration and no result id,
                    // though its marker field has already been set to null.
                    if (created == null) continue
                    // With a cluster manager present, the directly added marker is removed again,
                    // yet it stays registered under its id and in the result.
                    if (owner.scope != null) {
                        created.remove()
                    }
                    owner.markers[created.id] = markerItem
                    result.add(created.id)
                }
                // Every item in the batch, including any skipped above, is handed to the cluster
                // manager, which then re-clusters.
                val clusterManager = owner.scope
                if (clusterManager != null) {
                    @Suppress("UNCHECKED_CAST")
                    clusterManager.addItems(items as Collection<MarkerItem>)
                    owner.scope?.cluster()
                }
                callback(Result.success(result))
            }
            2 -> {
                for (item in items) {
                    val polygonItem = item as PolygonItem
                    val options = CoroutineScope(Dispatchers.IO).async { owner.polygonOptions(polygonItem) }
                    val created = owner.googleMap?.addPolygon(options.await())
                    created?.tag = polygonItem.tag
                    polygonItem.polygon = created
                    owner.polygons[created!!.id] = polygonItem
                    result.add(created.id)
                }
                callback(Result.success(result))
            }
            else -> {
                for (item in items) {
                    val polylineItem = item as PolylineItem
                    val options = CoroutineScope(Dispatchers.IO).async { owner.polylineOptions(polylineItem) }
                    val created = owner.googleMap?.addPolyline(options.await())
                    created?.tag = polylineItem.tag
                    polylineItem.polyline = created
                    owner.polylines[created!!.id] = polylineItem
                    result.add(created.id)
                }
                callback(Result.success(result))
            }
        }
    }
}
