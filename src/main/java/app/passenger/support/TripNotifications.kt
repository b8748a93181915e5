/*
 * Supplies the foreground notification for PassengerTripLocationService and stops the service.
 * createNotificationChannel registers the dorravex_trip_location channel that buildNotification
 * posts to, so on API 26 and later it needs to run first. stopTrackingService stops a running
 * service or, when none is live, sets a flag on the service class instead.
 */
package app.passenger.support

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import pe.dorravex.app.MainActivity
import pe.dorravex.app.PassengerTripLocationService
import pe.dorravex.pasajero.R

object TripNotifications {
    fun createNotificationChannel(service: PassengerTripLocationService) {
        // Channels exist only from API 26; older versions rely on the priority set in the builder.
        if (Build.VERSION.SDK_INT < 26) {
            return
        }
        val manager = service.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            "dorravex_trip_location",
            service.getString(R.string.channel_trip_location_name),
            2,
        )
        channel.description = service.getString(R.string.channel_trip_location_description)
        channel.setShowBadge(false)
        manager?.createNotificationChannel(channel)
    }

    fun buildNotification(service: PassengerTripLocationService): Notification {
        // FLAG_IMMUTABLE is required for apps targeting API 31 and later. FLAG_UPDATE_CURRENT
        // refreshes an existing intent with request code 0 instead of creating another.
        val launchIntent = PendingIntent.getActivity(
            service,
            0,
            Intent(service, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = NotificationCompat.Builder(service, "dorravex_trip_location")
        builder.mNotification.icon = R.drawable.ic_stat_dorravex
        builder.mColor = -15_243_196
        // Setting the fields directly skips the setters, so each text goes through
        // limitCharSequenceLength to get the same length cap.
        builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(service.getString(R.string.trip_location_title))
        builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(service.getString(R.string.trip_location_text))
        builder.mContentIntent = launchIntent
        // The ongoing flag keeps the notification from being swiped away while tracking runs, and
        // only-alert-once stops updates from alerting again.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true)
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true)
        builder.mCategory = Notification.CATEGORY_SERVICE
        builder.mPriority = NotificationCompat.PRIORITY_LOW
        return builder.build()
    }

    fun stopTrackingService(context: Context) {
        // An empty reference means no service object is live; any error from stopService is
        // swallowed by runCatching.
        if (PassengerTripLocationService.INSTANCE?.get() != null) {
            runCatching {
                context.stopService(Intent(context, PassengerTripLocationService::class.java))
            }
            return
        }
        PassengerTripLocationService.stopRequested = true
    }
}
