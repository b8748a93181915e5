/*
 * Turns incoming pushes into system notifications and keeps the push installation id in shared
 * preferences. onMessageReceived filters by audience and type, takes the title and body from the
 * notification payload or the data map, checks the notification permission, picks a channel from
 * the type, and builds a notification that reopens MainActivity with the data as extras. It then
 * posts the notification under a tag and id derived from the message. Token changes go to
 * PushTokenRegistrar; e stores a new installation id and syncs it, and f removes it.
 */
package pe.dorravex.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.notifications.NotificationChannels
import app.passenger.support.ChannelSpec
import app.passenger.support.PushTokenRegistrar
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import p2.i_2
import pe.dorravex.pasajero.R

/**
 * Shows pushes meant for the passenger; ride offers are not shown here.
 */
class DorravexMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // A missing key becomes an empty string, so a missing audience passes the filter and a
        // missing type falls through to the general channel.
        val audience = message.data["audience"] ?: ""

        val type = message.data["type"] ?: ""

        // Passes when the audience is blank or it is "passenger"; both ride offer types are
        // always skipped, whatever the audience.
        if (
            (audience.isBlank() || audience == "passenger") &&
            type != "ride_offer" &&
            type != "ride_offer_batch"
        ) {

            // The notification payload is parsed lazily from the message bundle.
            val titleBundle = message.bundle
            if (message.notification == null && i_2.C(titleBundle)) {
                message.notification = RemoteMessage.Notification(i_2(titleBundle))
            }
            val title = message.notification?.title
                ?: message.data["title"]
                ?: "Viajes"

            val bodyBundle = message.bundle
            if (message.notification == null && i_2.C(bodyBundle)) {
                message.notification = RemoteMessage.Notification(i_2(bodyBundle))
            }
            // Unlike the title, the body has no default; with no body in either the payload or the
            // data, nothing is posted.
            val body = message.notification?.body
                ?: message.data["body"]
                ?: return

            // From API 33 posting needs the POST_NOTIFICATIONS runtime permission; without it, the
            // message is dropped.
            if (Build.VERSION.SDK_INT >= 33) {
                val granted = ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
                if (granted != PackageManager.PERMISSION_GRANTED) return
            }

            // The sos check comes first and is case-sensitive. Example: "ride_sos" goes to safety,
            // "ride_started" to rides, "SOS" and "payment" to general.
            val channel = when {
                type.contains("sos", false) ->
                    ChannelSpec(2, "dorravex_safety_v1", "alarm")
                type.startsWith("ride_") || type == "driver_arrived" ->
                    ChannelSpec(1, "dorravex_rides_v1", "msg")
                else ->
                    ChannelSpec(0, "dorravex_general_v1", "status")
            }

            // Recreated here so the chosen channel id exists before posting, even when the startup
            // step failed.
            NotificationChannels.createChannels(this)

            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                message.data.forEach { (k, v) -> putExtra(k, v) }
            }

            val dataBundle = message.bundle
            val messageId: String? = dataBundle.getString("google.message_id")
                ?: dataBundle.getString("message_id")

            // With FLAG_UPDATE_CURRENT, messages sharing an id, or a body when no id exists, share
            // one PendingIntent, and the later extras replace the earlier ones.
            val requestCode = messageId?.hashCode() ?: body.hashCode()

            val pi = PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val builder = NotificationCompat.Builder(
                this,
                channel.id,
            )

            builder.mNotification.icon = R.drawable.ic_stat_dorravex
            builder.mColor = 0xFF176844.toInt()
            builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title)
            builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(body)
            val style = NotificationCompat.BigTextStyle(4)
            style.mBigText = NotificationCompat.Builder.limitCharSequenceLength(body)
            builder.setStyle(style)
            builder.mPriority = channel.priority
            builder.mCategory = channel.category
            builder.mVisibility = Notification.VISIBILITY_PRIVATE
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true)
            builder.mContentIntent = pi
            val rideId = message.data["rideId"]
            // Notifications for the same ride share a group key; the rest group by type.
            builder.mGroupKey = if (rideId != null) "dorravex_ride_$rideId" else "dorravex_$type"

            val notification: Notification = builder.build()

            val dataBundle2 = message.bundle

            val messageId2: String? =
                dataBundle2.getString("google.message_id")
                    ?: dataBundle2.getString("message_id")

            // Fallback order is the message id, then messageId, then offerId, then the body hash.
            val notificationId = messageId2?.hashCode()
                ?: message.data["messageId"]?.hashCode()
                ?: message.data["offerId"]?.hashCode()
                ?: body.hashCode()

            // The tag and the id together decide which earlier notification a new one replaces; an
            // sos type always uses "safety", even with a ride id.
            val groupTag = when {
                type.contains("sos", false) -> "safety"

                else -> message.data["rideId"]?.let { "ride_$it" } ?: type
            }

            val manager = NotificationManagerCompat(this)
            val extras = notification.extras
            if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
                // Side-channel notifications are posted through the side channel and removed here.
                val task = NotificationManagerCompat.NotifyTask(packageName, notificationId, groupTag, notification)
                synchronized(NotificationManagerCompat.sLock) {
                    if (NotificationManagerCompat.sSideChannelManager == null) {
                        NotificationManagerCompat.sSideChannelManager = NotificationManagerCompat.SideChannelManager(applicationContext)
                    }
                    NotificationManagerCompat.sSideChannelManager.mHandler.obtainMessage(0, task).sendToTarget()
                }
                // Cancels any copy shown under the same tag and id, then returns, so the
                // notification is not posted directly as well.
                manager.mNotificationManager.cancel(groupTag, notificationId)
                return
            }
            manager.mNotificationManager.notify(groupTag, notificationId, notification)
        }
    }

    override fun onNewToken(token: String) {
        // The token argument is unused; the registrar receives only the application context.
        PushTokenRegistrar.registerForPush(applicationContext)
    }

    /**
     * apply writes asynchronously, so the sync below may start before the value reaches disk.
     */
    override fun e(installationId: String) {
        applicationContext
            .getSharedPreferences(
                "dorravex_push",
                MODE_PRIVATE,
            )
            .edit()
            .putString(
                "installation_id",
                installationId,
            )
            .apply()

        PushTokenRegistrar.syncPushToken(
            applicationContext,
            installationId,
        )
    }

    /**
     * Removes only the installation id key; other push preferences stay.
     */
    override fun f(installationId: String) {
        getSharedPreferences(
            "dorravex_push",
            MODE_PRIVATE,
        )
            .edit()
            .remove("installation_id")
            .apply()
    }
}
