/*
 * Exercises the live Firestore listeners and plugin events through the Bridge. Tests write
 * documents the way the backend would and then read the events queued for the page. The cases
 * cover the active-ride listener and its live driver location stream, ride chat, support messages
 * and tickets, push taps forwarded to the page, and late phone verification outcomes. Events are
 * read in order with app.event, silent asserts that nothing more was queued, and latest reads on
 * to the newest event of a name. Several events are retained, so a page listener added after the
 * snapshot still receives it.
 */
package pe.dorravex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import app.passenger.support.PhoneVerificationCallback
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date
import kotlin.jvm.internal.Ref

/** The live listeners and plugin events, driven through the Bridge with the backend's writes to Firestore. */
@RunWith(RobolectricTestRunner::class)
class ListenerJobsTest {
    private val app = AppHarness()
    private lateinit var uid: String

    @After
    fun stop() {
        // Clears the property that the phone verification test sets, so that it cannot reach later
        // tests in the same JVM.
        System.clearProperty("dorravex.auth.testPhoneNumbers")
        app.stop()
    }

    private fun signedIn() {
        app.start()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.pe", "secreto123")
        app.idle()
        uid = FirebaseAuth.getInstance().currentUser!!.uid
    }

    /** Writes the document at `path` (collection/doc/...) as the backend would. */
    private fun write(path: String, vararg fields: Pair<String, Any?>) {
        val parts = path.split("/")
        var doc = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1])
        // Alternates collection and document segments, so the path needs an even count of parts.
        for (i in 2 until parts.size step 2) doc = doc.collection(parts[i]).document(parts[i + 1])
        // set replaces the whole document, so each write must carry every field the listener
        // reads.
        doc.set(mapOf(*fields))
    }

    private fun call(method: String, vararg options: Pair<String, Any?>): JSONObject =
        app.call(method, JSONObject().apply { options.forEach { put(it.first, it.second) } })

    private fun listening(reply: JSONObject) = reply.getJSONObject("data").getBoolean("listening")

    private fun code(reply: JSONObject) = reply.getJSONObject("error").getString("code")

    /** Runs `block` and checks nothing more reaches the page. */
    private fun silent(block: () -> Unit) {
        val before = app.pending().size
        block()
        assertEquals(app.pending().drop(before).toString(), before, app.pending().size)
    }

    /** The last of the `event`s sent so far. */
    private fun latest(event: String): JSONObject {
        var last = app.event(event)
        // Keeps reading while events with that name remain queued, so the one returned is the
        // newest.
        while (app.pending().any { it.optString("eventName") == event }) last = app.event(event)
        return last
    }

    /**
     * Returned as an array so it can be spread into write; the driverLiveLocation capturedAt is
     * the time that live samples are compared with.
     */
    private fun ride(status: String, driverAtMs: Long, vararg more: Pair<String, Any?>) = arrayOf(
        "passengerUid" to uid, "status" to status, "fareAmount" to 12.5,
        "assignedDriver" to mapOf("displayName" to "Luis", "plate" to "ABC-123"),
        "driverLiveLocation" to mapOf("lat" to -12.1, "lng" to -77.0, "capturedAt" to Date(driverAtMs)), *more,
    )

    /**
     * Only lat and capturedAt vary between samples; lng is fixed at -77.0 and sequence at 3.
     */
    private fun live(lat: Double, atMs: Long) = write(
        "rides/r1/live/driver", "lat" to lat, "lng" to -77.0, "capturedAt" to Date(atMs), "sequence" to 3,
    )

    @Test
    fun activeRideSendsRideChangesAndNewerDriverSamplesWhileActive() {
        signedIn()
        app.listen("activeRideChanged")
        app.listen("driverLocationChanged")
        write("rides/r1", *ride("accepted", 2_000))
        assertTrue(listening(call("startActiveRideListener", "rideId" to "r1")))
        val first = app.event("activeRideChanged").getJSONObject("ride")
        assertEquals("r1", first.getString("id"))
        assertEquals("accepted", first.getString("status"))
        assertEquals(12.5, first.getDouble("fareAmount"), 0.0)
        assertEquals("ABC-123", first.getString("driverPlate"))
        assertEquals(-12.1, first.getJSONObject("driverLiveLocation").getDouble("lat"), 0.0)

        // The live stream: an older sample than the ride's is skipped, a newer one is sent.
        silent { live(-12.2, 1_000) }
        // 3000 ms is newer than the ride's 2000 ms location, so this sample is sent with source
        // live and its sequence.
        live(-12.3, 3_000)
        val sample = app.event("driverLocationChanged")
        assertEquals("live", sample.getString("source"))
        assertEquals(-12.3, sample.getDouble("lat"), 0.0)
        assertEquals(3_000L, sample.getLong("capturedAtMs"))
        assertEquals(3L, sample.getLong("sequence"))

        // Driver movement in the ride document is no ride change: only a sample (source "ride").
        write("rides/r1", *ride("accepted", 4_000))
        // The ride's new location at 4000 ms arrives as a sample tagged ride.
        assertEquals("ride", app.event("driverLocationChanged").getString("source"))
        assertFalse(app.pending().any { it.optString("eventName") == "activeRideChanged" })

        // Leaving the active set stops the live stream.
        write("rides/r1", *ride("completed", 4_000, "completedEarly" to true))
        val done = app.event("activeRideChanged").getJSONObject("ride")
        assertEquals("completed", done.getString("status"))
        assertTrue(done.getBoolean("completedEarly"))
        // This sample at 9000 ms is newer than any seen so far, yet it is dropped because the
        // completed ride stopped the stream.
        silent { live(-12.4, 9_000) }

        assertFalse(listening(call("stopActiveRideListener")))
        // While stopped, even a status change sends nothing.
        silent { write("rides/r1", *ride("in_progress", 10_000)) }
        // A new start is a fresh stream: the ride is sent again and its live samples follow.
        call("startActiveRideListener", "rideId" to "r1")
        assertEquals("in_progress", app.event("activeRideChanged").getJSONObject("ride").getString("status"))
        live(-12.5, 11_000)
        assertEquals(-12.5, app.event("driverLocationChanged").getDouble("lat"), 0.0)
    }

    @Test
    fun activeRideErrorsAreRetainedEvents() {
        signedIn()
        // A ride id that is blank after trimming is rejected with INVALID_RIDE_ID.
        assertEquals("INVALID_RIDE_ID", code(call("startActiveRideListener", "rideId" to " ")))
        // A missing ride, reported before the page listens, reaches the listener added later.
        assertTrue(listening(call("startActiveRideListener", "rideId" to "gone")))
        app.idle()
        app.listen("activeRideChanged")
        assertEquals("not-found", app.event("activeRideChanged").getString("code"))

        write("rides/r2", "passengerUid" to "someone-else", "status" to "accepted")
        call("startActiveRideListener", "rideId" to "r2")
        val mismatch = app.event("activeRideChanged")
        // A ride whose passengerUid is not the signed-in user gives ROLE_RIDE_MISMATCH without the
        // ride.
        assertEquals("ROLE_RIDE_MISMATCH", mismatch.getString("code"))
        assertFalse(mismatch.has("ride"))
        // The mismatched ride's registration is gone.
        silent { write("rides/r2", "passengerUid" to uid, "status" to "accepted") }
    }

    /**
     * Writes a chat message whose recipientRole is the opposite of the sender's role; createdAtMs
     * decides the order.
     */
    private fun message(id: String, atMs: Long, sender: String, senderRole: String, recipient: String, vararg more: Pair<String, Any?>) =
        write(
            "rides/r1/messages/$id", "text" to "t-$id", "createdAtMs" to atMs, "createdAt" to Date(atMs),
            "senderUid" to sender, "senderRole" to senderRole, "recipientUid" to recipient,
            "recipientRole" to if (senderRole == "passenger") "driver" else "passenger", *more,
        )

    @Test
    fun rideMessagesKeepThePassengersOwnConversation() {
        signedIn()
        app.listen("rideMessagesChanged")
        // A call without any rideId is rejected the same way as a blank one.
        assertEquals("INVALID_RIDE_ID", code(call("startRideMessageListener")))
        val translation = "translation" to mapOf("text" to "I'm coming", "lang" to "en")
        message("a", 1_000, uid, "passenger", "d1", "quickCode" to "on_my_way", translation)
        message("b", 2_000, "d1", "driver", uid, translation, "readAt" to Date(3_000))
        // Message c goes from the driver to another passenger, so it is filtered out of this
        // conversation.
        message("c", 1_500, "d1", "driver", "other-passenger")
        assertTrue(listening(call("startRideMessageListener", "rideId" to "r1")))
        val messages = app.event("rideMessagesChanged").getJSONArray("messages")
        // a (1000 ms) comes before b (2000 ms); c at 1500 ms is not counted.
        assertEquals(2, messages.length())
        val mine = messages.getJSONObject(0)
        assertEquals("a", mine.getString("id"))
        assertTrue(mine.getBoolean("mine"))
        assertEquals("on_my_way", mine.getString("quickCode"))
        // The translation is shown only on the other side's messages, not on the passenger's own.
        assertFalse(mine.has("translatedText"))
        // Timestamps become ISO-8601 UTC strings: 1000 ms is one second after the epoch.
        assertEquals("1970-01-01T00:00:01Z", mine.getString("createdAt"))
        val theirs = messages.getJSONObject(1)
        assertFalse(theirs.getBoolean("mine"))
        assertEquals("I'm coming", theirs.getString("translatedText"))
        assertEquals("en", theirs.getString("translatedLang"))
        assertEquals("1970-01-01T00:00:03Z", theirs.getString("readAt"))

        // Each new message sends the list again; only the last 80 by createdAtMs are read.
        for (i in 1..80) message("n%02d".format(i), 10_000L + i, uid, "passenger", "d1")
        // 82 messages now match. The newest 80 by createdAtMs are n01 to n80 (10001 to 10080 ms),
        // so a and b drop out while the order stays ascending.
        val last = latest("rideMessagesChanged").getJSONArray("messages")
        assertEquals(80, last.length())
        assertEquals("n01", last.getJSONObject(0).getString("id"))
        assertEquals("n80", last.getJSONObject(79).getString("id"))

        assertFalse(listening(call("stopRideMessageListener")))
        // After stop, a new message sends nothing.
        silent { message("z", 99_000, uid, "passenger", "d1") }
    }

    @Test
    fun supportMessagesListTheFirstHundred() {
        signedIn()
        // A call without a ticket id is rejected.
        assertEquals("INVALID_TICKET_ID", code(call("startSupportMessageListener")))
        for (i in 1..101) {
            write(
                "supportTickets/t1/messages/m%03d".format(i), "message" to "hola $i", "createdAtMs" to i.toLong(),
                "createdAt" to Date(i * 1_000L), "senderUid" to if (i == 1) uid else "agent", "senderRole" to if (i == 1) "user" else "support",
            )
        }
        assertTrue(listening(call("startSupportMessageListener", "ticketId" to "t1")))
        app.idle()
        // Retained: a listener added after the snapshot still gets it.
        app.listen("supportMessagesChanged")
        val messages = app.event("supportMessagesChanged").getJSONArray("messages")
        // 101 messages exist, but only the first 100 by createdAtMs are listed, m001 to m100.
        assertEquals(100, messages.length())
        val first = messages.getJSONObject(0)
        assertEquals("hola 1", first.getString("message"))
        assertTrue(first.getBoolean("mine"))
        assertEquals("1970-01-01T00:00:01Z", first.getString("createdAt"))
        assertFalse(messages.getJSONObject(1).getBoolean("mine"))
        assertEquals("m100", messages.getJSONObject(99).getString("id"))

        assertFalse(listening(call("stopSupportMessageListener")))
        // m000 would sort first with createdAtMs 0, but nothing is sent after stop.
        silent { write("supportTickets/t1/messages/m000", "message" to "x", "createdAtMs" to 0L, "senderUid" to uid) }
    }

    @Test
    fun supportTicketsListTheUsersTicketsNewestFirst() {
        app.start()
        // Before sign-in the ticket listener is refused.
        assertEquals("UNAUTHENTICATED", code(call("startSupportTicketListener")))
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.pe", "secreto123")
        app.idle()
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        write("supportTickets/t1", "createdByUid" to uid, "category" to "payment", "status" to "open",
            "unreadByUser" to 2, "lastMessagePreview" to "Hola", "lastMessageAt" to Date(5_000))
        write("supportTickets/t2", "createdByUid" to uid, "status" to "closed", "lastMessageAt" to Date(9_000), "relatedRideId" to "r1")
        // t3 belongs to another user and is excluded.
        write("supportTickets/t3", "createdByUid" to "someone-else", "lastMessageAt" to Date(7_000))
        app.listen("supportTicketsChanged")
        assertTrue(listening(call("startSupportTicketListener")))
        val tickets = app.event("supportTicketsChanged").getJSONArray("tickets")
        // t2 (9000 ms) comes before t1 (5000 ms): the newest lastMessageAt comes first.
        assertEquals(2, tickets.length())
        assertEquals("t2", tickets.getJSONObject(0).getString("id"))
        assertEquals("r1", tickets.getJSONObject(0).getString("relatedRideId"))
        val t1 = tickets.getJSONObject(1)
        assertEquals("payment", t1.getString("category"))
        assertEquals(2, t1.getInt("unreadByUser"))
        // lastMessageAt is sent both as epoch millis and as an ISO string.
        assertEquals(5_000L, t1.getLong("lastMessageAtMillis"))
        assertEquals("1970-01-01T00:00:05Z", t1.getString("lastMessageAt"))

        // At most 20 of the user's tickets are read.
        for (i in 10..30) write("supportTickets/u$i", "createdByUid" to uid, "lastMessageAt" to Date(i * 100L))
        // With 23 tickets for the user (t1, t2 and u10 to u30), only 20 are listed.
        assertEquals(20, latest("supportTicketsChanged").getJSONArray("tickets").length())

        assertFalse(listening(call("stopSupportTicketListener")))
        silent { write("supportTickets/t4", "createdByUid" to uid, "lastMessageAt" to Date(1)) }
    }

    @Test
    fun pushTapsReachThePageOnLaunchAndOnNewIntents() {
        val context = RuntimeEnvironment.getApplication()
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        // A posted notification that the launch is expected to clear.
        notifications.notify(7, Notification.Builder(context, "dorravex_rides_v1").setSmallIcon(android.R.drawable.ic_dialog_info).build())
        val launch = Intent(context, MainActivity::class.java).putExtra("type", "ride_message").putExtra("rideId", "r1")
        app.backend.start()
        // setup runs the activity through create, start and resume with the push extras already in
        // its intent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        app.activity = controller.get()
        // Delivered: notifications cleared and the extras removed from the intent.
        assertEquals(0, shadowOf(notifications).allNotifications.size)
        assertFalse(controller.get().intent.hasExtra("type"))
        // Retained until the page listens.
        app.listen("pushAction")
        // The event carries exactly the push extras, type and rideId.
        assertEquals(JSONObject().put("type", "ride_message").put("rideId", "r1").toString(), app.event("pushAction").toString())

        val tap = Intent(context, MainActivity::class.java).putExtra("type", "support_message").putExtra("ticketId", "t1").putExtra("count", "2")
        // newIntent delivers a second tap while the activity runs, and every extra goes through as
        // a string.
        controller.newIntent(tap)
        val action = app.event("pushAction")
        assertEquals("t1", action.getString("ticketId"))
        assertEquals("2", action.getString("count"))
        assertFalse(tap.hasExtra("ticketId"))
        // An intent without push extras sends nothing and keeps its extras.
        val other = Intent(context, MainActivity::class.java).putExtra("unrelated", "x")
        silent { controller.newIntent(other) }
        assertTrue(other.hasExtra("unrelated"))
    }

    @Test
    fun phoneVerificationOutcomesAfterTheCallSettledAreEvents() {
        // Makes this number verify with the given code; stop clears it again.
        System.setProperty("dorravex.auth.testPhoneNumbers", "+51987654321:123456")
        signedIn()
        // The local number with spaces matches the configured test number in +51 form, as the
        // later phoneNumber check shows.
        val reply = call("startPhoneVerification", "phone" to "987 654 321")
        val verificationId = reply.getJSONObject("data").getString("verificationId")
        app.listen("phoneVerificationChanged")
        // Play services' late outcomes on the same (already settled) callbacks: SMS auto-retrieval, then an error.
        val bridge: Bridge = app.activity.bridge
        // Reflection reads the Bridge's private plugins map to get the registered plugin instance.
        val plugin = Bridge::class.java.getDeclaredField("plugins").apply { isAccessible = true }
            .let { (it.get(bridge) as Map<*, *>)["DorravexNative"] as DorravexNativePlugin }
        // A PluginCall with the callback id settled, built by reflection because its constructor
        // is not public.
        val settledCall = PluginCall::class.java.declaredConstructors.single().apply { isAccessible = true }
            .newInstance(bridge, "DorravexNative", "settled", "startPhoneVerification", JSObject()) as PluginCall
        // The BooleanRef set to true marks the call as already answered, so these outcomes must go
        // out as phoneVerificationChanged events instead of call replies.
        val callbacks = PhoneVerificationCallback(plugin, Ref.BooleanRef().apply { element = true }, settledCall)
        callbacks.onVerificationCompleted(PhoneAuthProvider.getCredential(verificationId, "123456"))
        val linked = app.event("phoneVerificationChanged")
        assertTrue(linked.getBoolean("verified"))
        assertTrue(linked.getBoolean("autoVerified"))
        // Auto-retrieval links the phone number to the signed-in user.
        assertEquals("+51987654321", FirebaseAuth.getInstance().currentUser!!.phoneNumber)
        callbacks.onVerificationFailed(FirebaseTooManyRequestsException("too many"))
        val failed = app.event("phoneVerificationChanged")
        assertFalse(failed.getBoolean("verified"))
        assertEquals("TOO_MANY_REQUESTS", failed.getString("errorCode"))
        // Nothing was ever answered on the settled call itself.
        assertFalse(app.pending().any { it.optString("callbackId") == "settled" })
    }
}
