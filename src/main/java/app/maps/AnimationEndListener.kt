package app.maps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.google.android.gms.maps.model.LatLng

/**
 * Callback de fin de animación.
 * Restaura la polilínea a su estado original (estática con todos los puntos)
 * y retira la animación del registro de animaciones.
 */
public class AnimationEndListener(
    val polyline: t3.o_2,
    val path: ArrayList<LatLng>,
    val plugin: MapObjects,
    val tabId: String
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        // Android also calls this after cancel(), so a replaced animation still leaves the full
        // path drawn.
        this.polyline.b(this.path)
        val plugin = this.plugin
        plugin.animations.remove(this.tabId)
    }

}
