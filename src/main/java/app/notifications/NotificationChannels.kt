/*
 * Registers three notification channels on API 26 and later, built from (id, priority, name)
 * triples. A priority above 0 becomes high importance and 0 becomes default importance. Nothing is
 * created before API 26 or when no NotificationManager is available.
 */
package app.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * The channels that passenger pushes are posted on: the ChannelSpecs of DorravexMessagingService
 * (id, priority) with their names.
 */
object NotificationChannels {
    /**
     * Each Triple is destructured in createChannels as (id, priority, name), so the order of the
     * three values matters.
     */
    private val channels = listOf(
        Triple("dorravex_general_v1", 0, "Novedades"),
        Triple("dorravex_rides_v1", 1, "Viajes"),
        Triple("dorravex_safety_v1", 2, "Seguridad"),
    )

    /** Creates the channels; an existing channel is left as it is. Before API 26 there are no channels. */
    fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        for ((id, priority, name) in channels) {
            // Priority 1 and 2 (high, max) make a heads-up channel; 0 is the default importance.
            val importance = if (priority > 0) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            manager.createNotificationChannel(NotificationChannel(id, name, importance))
        }
    }
}
