/*
 * Drives the listener failure paths through the Bridge. After signing in, the tests start
 * listeners, make Firestore fail the listeners at a path with failListeners, and read the events
 * queued for the page. An active-ride error ends the live driver stream. The live stream retries
 * with a 15, 30, 60 s backoff that a successful snapshot resets. Chat and ticket errors arrive as
 * events with empty lists. Retry timing moves only when the tests advance the main looper's clock
 * with idleFor.
 */
package pe.dorravex.app

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException.Code
import com.google.firebase.installations.FirebaseInstallations
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

/** Listener error paths (Firestore failing a listener) and the push registration call, through the Bridge. */
@RunWith(RobolectricTestRunner::class)
class ListenerErrorsTest {
    private val app = AppHarness()
    /**
     * Set by signedIn once the account exists, so tests that read it must call signedIn first.
     */
    private lateinit var uid: String

    @After
    fun stop() = app.stop()

    private fun signedIn() {
        app.start()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.pe", "secreto123")
        app.idle()
        uid = FirebaseAuth.getInstance().currentUser!!.uid
    }

    /**
     * Alternates collection and document segments, so the path needs an even count:
     * rides/r1/live/driver is collection rides, document r1, collection live, document driver.
     */
    private fun doc(path: String) = path.split("/").let { p ->
        var doc = FirebaseFirestore.getInstance().collection(p[0]).document(p[1])
        for (i in 2 until p.size step 2) doc = doc.collection(p[i]).document(p[i + 1])
        doc
    }

    /**
     * The tests pass a null code to let later subscriptions at the path succeed again.
     */
    private fun fail(path: String, code: Code?) = FirebaseFirestore.getInstance().failListeners(path, code)

    private fun call(method: String, vararg options: Pair<String, Any?>): JSONObject =
        app.call(method, JSONObject().apply { options.forEach { put(it.first, it.second) } })

    private fun after(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs `block` and checks nothing more reaches the page. */
    private fun silent(block: () -> Unit) {
        // Compares the count of queued page messages before and after; on failure the assertion
        // message lists what was added.
        val before = app.pending().size
        block()
        assertEquals(app.pending().drop(before).toString(), before, app.pending().size)
    }

    private fun live(lat: Double, atMs: Long) =
        doc("rides/r1/live/driver").set(mapOf("lat" to lat, "lng" to -77.0, "capturedAt" to Date(atMs)))

    private fun activeRide() {
        signedIn()
        app.listen("activeRideChanged")
        app.listen("driverLocationChanged")
        doc("rides/r1").set(mapOf("passengerUid" to uid, "status" to "accepted"))
        assertTrue(call("startActiveRideListener", "rideId" to "r1").getJSONObject("data").getBoolean("listening"))
        assertEquals("r1", app.event("activeRideChanged").getJSONObject("ride").getString("id"))
    }

    @Test
    fun activeRideFirestoreErrorReachesThePageAndStopsTheLiveStream() {
        activeRide()
        // Failing the ride document sends an error event with the code in lowercase, hyphenated
        // form and no ride.
        fail("rides/r1", Code.DEADLINE_EXCEEDED)
        val error = app.event("activeRideChanged")
        assertEquals("deadline-exceeded", error.getString("code"))
        assertTrue(error.getString("error").isNotBlank())
        assertFalse(error.has("ride"))
        // A newer live sample reaches nothing, which shows the live stream stopped along with the
        // ride listener.
        silent { live(-12.3, 5_000) }
    }

    @Test
    fun liveDriverLocationRetriesWithBackoffAndStopsWithTheListener() {
        activeRide()
        live(-12.3, 3_000)
        assertEquals(-12.3, app.event("driverLocationChanged").getDouble("lat"), 0.0)

        // The backend keeps failing the live stream: retries after 15 s, then 30 s, then 60 s.
        fail("rides/r1/live/driver", Code.UNAVAILABLE)
        // Every silent step passes without a delivered sample: at 15 s the first retry fails, and
        // 30 s later the second fails too.
        silent { live(-12.31, 4_000) }
        silent { after(15) }
        silent { after(30) }
        // Cleared now, so the third retry, due 60 s after the second, will succeed.
        fail("rides/r1/live/driver", null)
        silent { after(59) }
        // 15 + 30 + 60 = 105 s: the third retry fires exactly at this second.
        after(1)
        // Re-subscribed: the sample written meanwhile, then each new one.
        assertEquals(-12.31, app.event("driverLocationChanged").getDouble("lat"), 0.0)
        live(-12.32, 5_000)
        assertEquals(-12.32, app.event("driverLocationChanged").getDouble("lat"), 0.0)

        // A snapshot reset the backoff: the next error waits 15 s again.
        fail("rides/r1/live/driver", Code.UNAVAILABLE)
        fail("rides/r1/live/driver", null)
        // The sample written during the failure waits for the retry 15 s later, not 30 s, because
        // the earlier snapshot reset the backoff.
        silent { live(-12.33, 6_000); after(14) }
        after(1)
        assertEquals(-12.33, app.event("driverLocationChanged").getDouble("lat"), 0.0)

        // A stopped listener drops its pending retry and sends nothing more.
        fail("rides/r1/live/driver", Code.UNAVAILABLE)
        // Idles so that the error is handled and its retry is scheduled before the stop.
        app.idle()
        assertFalse(call("stopActiveRideListener").getJSONObject("data").getBoolean("listening"))
        fail("rides/r1/live/driver", null)
        // Neither the time the retry would have fired nor new writes to the live or ride document
        // produce anything after stop.
        silent { live(-12.34, 7_000); after(60); doc("rides/r1").set(mapOf("passengerUid" to uid, "status" to "arrived")) }
    }

    @Test
    fun chatAndTicketListenerErrorsAreEventsWithEmptyLists() {
        signedIn()
        val events = mapOf(
            "rideMessagesChanged" to "messages", "supportMessagesChanged" to "messages", "supportTicketsChanged" to "tickets",
        )
        events.keys.forEach { app.listen(it) }
        call("startRideMessageListener", "rideId" to "r1")
        call("startSupportMessageListener", "ticketId" to "t1")
        call("startSupportTicketListener")
        // Each listener first reports an empty list, since nothing has been written yet.
        events.forEach { (event, key) -> assertEquals(0, app.event(event).getJSONArray(key).length()) }

        fail("rides/r1/messages", Code.UNAVAILABLE)
        fail("supportTickets/t1/messages", Code.UNAVAILABLE)
        fail("supportTickets", Code.UNAVAILABLE)
        events.forEach { (event, key) ->
            val error = app.event(event)
            // An error event still carries the list key, empty, plus a non-blank error text.
            assertEquals(event, 0, error.getJSONArray(key).length())
            assertTrue(event, error.getString("error").isNotBlank())
        }
    }

    @Test
    fun pushRegistrationResolvesTheInstallationIdEvenWhenTheSyncFails() {
        signedIn()
        // No reply registered: the backend answers registerPushToken with NOT_FOUND.
        val reply = call("getPushRegistration")
        // The reply's installation id must match the one Firebase Installations gives, must be
        // kept in preferences and must be sent, although the registration itself fails.
        val id = FirebaseInstallations.getInstance().id.result
        assertEquals(id, reply.getJSONObject("data").getString("installationId"))
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dorravex_push", 0)
        assertEquals(id, prefs.getString("installation_id", null))
        val sent = app.backend.requests().single { it.name == "registerPushToken" }
        assertEquals(id, (sent.data as JSONObject).getString("installationId"))
    }
}
