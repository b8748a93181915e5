/*
 * Starts a distance-based animation of a route polyline under one key and replaces any animation
 * already running under that key. It measures the route as cumulative distances in meters. It then
 * shares those distances, a segment index and a frame timestamp with PathAnimationUpdateListener,
 * which redraws on each frame. AnimationEndListener passes the full path at the end and
 * unregisters the animator. The callback gets null on early exit or right after start, not when
 * the animation finishes.
 */
package app.maps

import android.animation.ValueAnimator
import android.location.Location
import android.view.animation.DecelerateInterpolator
import com.google.android.gms.maps.model.LatLng
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class AnimateRouteLambda(
    val plugin: MapObjects,
    val markerId: String,
    val polyline: PolylineItem,
    val points: ArrayList<LatLng>,
    val callback: (Any?) -> Unit,
    val durationMs: Long
) {

    suspend fun invoke(coroutineScope: CoroutineScope?) {
        val animations = this.plugin.animations
        // The removal must come before cancel. Cancel also runs the old end listener, which
        // removes this same key, and the new animator is only stored below, so it cannot be
        // evicted.
        val entry = animations.remove(this.markerId)
        if (entry != null) {
            entry.cancel()
        }
        val circle = this.polyline.polyline
        val callback = this.callback
        if (circle == null) {
            callback.invoke(null)
            return
        }
        val points = this.points
        if (points.size < 2) {
            callback.invoke(null)
            return
        }
        val cumulativeDistances = DoubleArray(points.size)
        for (index in 1 until this.points.size) {
            val results = FloatArray(1)
            Location.distanceBetween(
                this.points.get(index - 1).latitude,
                this.points.get(index - 1).longitude,
                this.points.get(index).latitude,
                this.points.get(index).longitude,
                results
            )
            // Entry 0 stays 0. For example, legs of 100 m and 150 m give [0, 100, 250].
            cumulativeDistances[index] = cumulativeDistances[index - 1] + results[0].toDouble()
        }
        var approxSize = cumulativeDistances.last()
        if (approxSize < 1.0) {
            approxSize = 1.0
        }
        // Paso de submuestreo: como máximo unos 300 puntos fijos en la polilínea animada.
        var step = (this.points.size + 299) / 300
        if (step < 1) {
            step = 1
        }
        circle.b(listOf(this.points.get(0), this.points.get(0)))
        val totalDistance = Ref.IntRef()
        totalDistance.element = 1
        val lastFrameTime = Ref.LongRef()
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
        animator.setDuration(this.durationMs)
        animator.setInterpolator(DecelerateInterpolator(1.4f))
        animator.addUpdateListener(
            PathAnimationUpdateListener(
                lastFrameTime,
                approxSize,
                totalDistance,
                this.points,
                cumulativeDistances,
                step,
                circle
            )
        )
        animator.addListener(
            AnimationEndListener(
                circle,
                this.points,
                this.plugin,
                this.markerId
            )
        )
        animations.set(this.markerId, animator)
        animator.start()
        callback.invoke(null)
    }

}
