/*
 * Tests the push handler on a service built with Robolectric. Each test feeds it a RemoteMessage
 * built from a Bundle and then reads the notifications the NotificationManager holds. The checks
 * cover the choice of channel and tag by message type, title fallbacks, messages that must never
 * be shown, the POST_NOTIFICATIONS gate, and replacement on a repeated message id. A final test
 * sends token and installation callbacks and checks the id kept in shared preferences and
 * registered with a local backend.
 */
package pe.dorravex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import backend.LocalBackend
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.firebase.messaging.RemoteMessage

@RunWith(RobolectricTestRunner::class)
class DorravexMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built with create(), so onCreate has run before any message arrives.
     */
    private val service = Robolectric.buildService(DorravexMessagingService::class.java).create().get()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val backend = LocalBackend()

    /**
     * Granted before every test so that notifications can be posted; the permission test revokes
     * it for its own case.
     */
    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @After
    fun stop() = backend.stop()

    /** Delivers a message as Firebase would: data entries plus gcm.n.* / google.* keys in one Bundle. */
    private fun deliver(vararg entries: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { entries.forEach { (k, value) -> putString(k, value) } }))

    /**
     * Pairs each active notification's tag with the notification, so tests can check tag and
     * channel together.
     */
    private fun shown(): List<Pair<String, Notification>> =
        manager.activeNotifications.map { it.tag to it.notification }

    @Test
    fun passengerPushIsShownOnItsChannelWithTagAndTapIntent() {
        deliver("google.message_id" to "m1", "gcm.n.title" to "Tu conductor llegó", "gcm.n.body" to "Te espera afuera",
            "type" to "driver_arrived", "rideId" to "r42", "audience" to "passenger")

        // single() fails the test unless exactly one notification was posted.
        val (tag, notification) = shown().single()
        assertEquals("ride_r42", tag)
        assertEquals("dorravex_rides_v1", notification.channelId)
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        assertEquals("Tu conductor llegó", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Te espera afuera", notification.extras.getString(Notification.EXTRA_TEXT))
        // The tap must open MainActivity and carry the rideId and type extras that the activity
        // later forwards to the page.
        val tap = shadowOf(notification.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component?.className)
        assertEquals("r42", tap.savedIntent.getStringExtra("rideId"))
        assertEquals("driver_arrived", tap.savedIntent.getStringExtra("type"))
    }

    @Test
    fun channelAndTagFollowTheType() {
        // ride_sos goes to the safety channel under a tag without the ride id, while ride_accepted
        // is tagged with its ride.
        deliver("message_id" to "1", "body" to "SOS activado", "type" to "ride_sos", "rideId" to "r1")
        deliver("message_id" to "2", "body" to "Viaje aceptado", "type" to "ride_accepted", "rideId" to "r1")
        deliver("message_id" to "3", "body" to "Promo", "type" to "promo")

        val byTag = shown().associate { (tag, n) -> tag to n.channelId }
        assertEquals(mapOf("safety" to "dorravex_safety_v1", "ride_r1" to "dorravex_rides_v1", "promo" to "dorravex_general_v1"), byTag)
    }

    @Test
    fun titleFallsBackToDataTitleThenViajes() {
        deliver("message_id" to "1", "gcm.n.body" to "a", "title" to "Del dato", "type" to "t1")
        // With neither a notification title nor a data title, the fallback is Viajes.
        deliver("message_id" to "2", "body" to "b", "type" to "t2")

        val titles = shown().associate { (tag, n) -> tag to n.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(mapOf("t1" to "Del dato", "t2" to "Viajes"), titles)
    }

    @Test
    fun nothingShownWithoutBodyForOtherAudiencesOrRideOffers() {
        // A message without a body is not shown, a message for the driver audience is not shown,
        // and ride_offer or ride_offer_batch is not shown even for the passenger audience.
        deliver("gcm.n.title" to "Sin cuerpo", "type" to "promo")
        deliver("body" to "Para el conductor", "audience" to "driver", "type" to "promo")
        deliver("body" to "Nuevo viaje", "audience" to "passenger", "type" to "ride_offer")
        deliver("body" to "Viajes", "type" to "ride_offer_batch")

        assertEquals(0, shown().size)
    }

    @Test
    fun nothingShownWithoutNotificationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        deliver("body" to "Hola", "type" to "promo")

        assertEquals(0, shown().size)
    }

    @Test
    fun repeatedMessageIdReplacesTheEarlierNotification() {
        // Both messages carry the same id and type, so the second takes the first one's place and
        // only the newer text remains.
        deliver("google.message_id" to "m7", "body" to "Primero", "type" to "promo")
        deliver("google.message_id" to "m7", "body" to "Segundo", "type" to "promo")

        assertEquals("Segundo", shown().single().second.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun tokenAndInstallationIdCallbacksSyncWithTheBackend() {
        backend.start()
        backend.reply("registerPushToken", mapOf("ok" to true))
        // A user is signed in so that the token registration goes through.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.pe", "secreto1")
        val prefs = app.getSharedPreferences("dorravex_push", 0)

        // No stored id yet: a new token makes one, keeps it and registers it.
        service.onNewToken("fcm-token")
        awaitRequests(1)
        // Whatever id the service generated must be the one both stored and sent.
        assertEquals(prefs.getString("installation_id", null), installationIdSent(0))

        service.e("inst-9")
        awaitRequests(2)
        assertEquals("inst-9", prefs.getString("installation_id", null))
        assertEquals("inst-9", installationIdSent(1))

        service.f("inst-9")
        assertNull(prefs.getString("installation_id", null))
    }

    private fun installationIdSent(index: Int) =
        (backend.requests().filter { it.name == "registerPushToken" }[index].data as JSONObject).getString("installationId")

    /** Idles the main looper while the registrations run their background HTTP calls. */
    private fun awaitRequests(count: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s, idling the main looper each round so that callbacks posted to it
        // run; the final idle drains anything left.
        while (backend.requests().size < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
