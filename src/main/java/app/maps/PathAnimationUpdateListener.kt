/*
 * Redraws a growing route on each animation frame. The animated fraction times the route length
 * gives a distance, and a shared segment index moves to the leg that contains it. The path shown
 * is every animationSpeed-th point before that leg, then the leg's start, then a point
 * interpolated inside the leg.
 */
package app.maps

import android.animation.ValueAnimator
import android.os.SystemClock
import com.google.android.gms.maps.model.LatLng
import kotlin.jvm.internal.Ref

/**
 * Dibuja progresivamente la polilínea a lo largo de la ruta usando las distancias acumuladas precalculadas.
 */
public class PathAnimationUpdateListener(
    val lastFrameTime: Ref.LongRef,
    val approxSize: Double,
    val totalDistance: Ref.IntRef,
    val points: ArrayList<LatLng>,
    val cumulativeDistances: DoubleArray,
    val animationSpeed: Int,
    val marker: t3.o_2
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val currentTime = SystemClock.uptimeMillis()
        // Limita las actualizaciones a unos 30 fotogramas por segundo.
        if (currentTime - this.lastFrameTime.element < 33L) {
            return
        }
        this.lastFrameTime.element = currentTime
        val progress = (animation.animatedValue as Float) * this.approxSize
        // The two loops move the index to the first leg whose end reaches progress, staying within
        // 1..size-1. For example, [0, 100, 250] with progress 175 gives index 2 and a fraction of
        // 0.5.
        while (totalDistance.element < this.points.size - 1 && cumulativeDistances[totalDistance.element] < progress) {
            totalDistance.element++
        }
        while (totalDistance.element > 1 && cumulativeDistances[totalDistance.element - 1] >= progress) {
            totalDistance.element--
        }
        val segmentIndex = totalDistance.element
        val segmentEnd = cumulativeDistances[segmentIndex]
        val previousIndex = segmentIndex - 1
        val segmentStart = cumulativeDistances[previousIndex]
        // The 0.001 floor avoids a division by zero when two consecutive points coincide.
        val fraction = ((progress - segmentStart) / (segmentEnd - segmentStart).coerceAtLeast(0.001)).coerceIn(0.0, 1.0)
        val previous = points[previousIndex]
        val next = points[segmentIndex]
        val latitude = (next.latitude - previous.latitude) * fraction + previous.latitude
        val longitude = (next.longitude - previous.longitude) * fraction + previous.longitude
        val interpolatedPoint = LatLng(latitude, longitude)
        val dynamicPoints = ArrayList<LatLng>(segmentIndex.coerceAtMost(300) + 2)
        for (i in 0 until segmentIndex step animationSpeed) {
            dynamicPoints.add(points[i])
        }
        // Adds the leg's start when the stride skipped it. With stride 2 and index 6 the points
        // are 0, 2, 4 and then 5.
        if (previousIndex % animationSpeed != 0) {
            dynamicPoints.add(points[previousIndex])
        }
        dynamicPoints.add(interpolatedPoint)
        marker.b(dynamicPoints)
    }

}
