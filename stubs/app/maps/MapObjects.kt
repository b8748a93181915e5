// Stand-in for the Capacitor Google Maps map object (CapacitorGoogleMap) as the map fragments use it: its view,
// map, registries and cluster manager; the option builders and setup steps are left to a subclass.
package app.maps

import android.animation.ValueAnimator
import android.graphics.Rect
import android.util.DisplayMetrics
import app.mapcontrol.MapController
import app.mapoptions.CircleOptions
import app.mapoptions.MarkerOptions
import app.mapoptions.PolygonOptions
import app.mapoptions.PolylineOptions
import kotlinx.coroutines.channels.Channel
import maps.MapContainerView

abstract class MapObjects(@JvmField val mapView: MapContainerView, @JvmField val settings: DisplayMetrics) : callback.MapReadyCallback {
    @JvmField var googleMap: MapController? = null
    @JvmField var scope: ClusterManager? = null
    @JvmField val animations = HashMap<String, ValueAnimator>()
    @JvmField val markers = LinkedHashMap<String, MarkerItem>()
    @JvmField val circles = LinkedHashMap<String, CircleItem>()
    @JvmField val polygons = LinkedHashMap<String, PolygonItem>()
    @JvmField val polylines = LinkedHashMap<String, PolylineItem>()
    @JvmField val mapReady = Channel<Unit>(Channel.CONFLATED)
    @JvmField var onReady: (MapObjects) -> Unit = {}

    abstract fun getBoundingRect(): Rect

    abstract fun circleOptions(item: CircleItem): CircleOptions

    abstract fun markerOptions(item: MarkerItem): MarkerOptions

    abstract fun polygonOptions(item: PolygonItem): PolygonOptions

    abstract fun polylineOptions(item: PolylineItem): PolylineOptions

    abstract suspend fun syncMapState()

    abstract fun finishSetup()

    abstract fun applyAfterMapReady()
}
