/*
 * Robolectric tests of the passenger trip location service and of the plugin calls that start,
 * query and stop it, run against a fake backend that records every updatePassengerWaitingLocation
 * upload. Services are built by hand, either from the intent the plugin handed to Android or from
 * a crafted intent, and driven with startCommand. A further startCommand on the same controller
 * plays Android delivering a newer intent. Time moves through the main looper's clock, and fixes
 * enter through the shadow LocationManager. settle() then waits while the service's uploading flag
 * is set. Stop reasons arrive as passengerTripLocationStopped events, which a test must listen for
 * before they happen.
 */
package pe.dorravex.app

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TripTrackingTest {
    private val app = AppHarness()
    private val context: Application = RuntimeEnvironment.getApplication()
    private val stops = mutableListOf<Pair<String, String>>()

    @Before
    fun setUp() {
        // Fine location is granted up front. The denial test revokes it and then grants it back.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.start()
        // Creating the account also signs it in, and idle lets that task finish before any service
        // needs a user.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("rider@example.com", "secret123")
        app.idle()
        // Every upload succeeds unless a test sets a failure.
        app.backend.reply("updatePassengerWaitingLocation", JSONObject().put("ok", true))
    }

    @After
    fun tearDown() = app.stop()

    private fun options(rideId: String, status: String) = JSONObject().put("rideId", rideId).put("status", status)

    /** Runs the service the plugin started, as Android would. */
    private fun runStartedService(): ServiceController<PassengerTripLocationService> {
        // Taking the intent the plugin passed to Android means the service sees exactly the extras
        // the plugin chose.
        val intent = shadowOf(context).nextStartedService
        assertNotNull("no service started", intent)
        return Robolectric.buildService(PassengerTripLocationService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * The intent is built directly, so a test can add extras such as startedAtMs through extra.
     */
    private fun startService(rideId: String = "ride-1", status: String = "accepted", extra: Intent.() -> Unit = {}) =
        Robolectric.buildService(
            PassengerTripLocationService::class.java,
            Intent(context, PassengerTripLocationService::class.java).putExtra("rideId", rideId).putExtra("status", status).apply(extra),
        ).create().startCommand(0, 1)

    private fun fix(lat: Double, lng: Double, accuracy: Float) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        this.accuracy = accuracy
        // Both timestamps come from the current clocks, so each fix is fresh when delivered.
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Advances the clock by [seconds], then delivers the fix through LocationManager and waits for its upload. */
    private fun deliver(seconds: Long, lat: Double, lng: Double, accuracy: Float = 10f) {
        // Running the looper first lets the service's interval or back-off elapse before the fix
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix(lat, lng, accuracy))
        settle()
    }

    /** Runs the main looper until no upload is in flight. */
    private fun settle() {
        // The eight-second cap ends the loop even if the uploading flag never clears.
        val end = System.currentTimeMillis() + 8_000
        do {
            app.idle()
            // The short real sleep gives work running outside the main looper time to post back,
            // and the second idle runs what it posted.
            Thread.sleep(5)
            app.idle()
        } while (PassengerTripLocationService.INSTANCE?.get()?.uploading == true && System.currentTimeMillis() < end)
    }

    /**
     * Refused attempts are recorded too, so counts below include uploads the backend failed.
     */
    private fun uploads() = app.backend.requests().filter { it.name == "updatePassengerWaitingLocation" }.map { it.data as JSONObject }

    @Test
    fun pluginStartsReportsAndStopsTheService() {
        // A stop while no service runs must not cancel a later start.
        assertFalse(app.call("stopPassengerTripLocation", JSONObject()).getJSONObject("data").getBoolean("running"))
        val started = app.call("startPassengerTripLocation", options("ride-1", "accepted"))
        // The start call answers running:true before the service itself is built below.
        assertEquals(true, started.getJSONObject("data").getBoolean("running"))
        val controller = runStartedService()
        val service = controller.get()
        // The service runs in the foreground on the trip-location channel.
        assertEquals("dorravex_trip_location", shadowOf(service).lastForegroundNotification.channelId)
        assertEquals("ride-1", PassengerTripLocationService.currentRideId)
        assertTrue(app.call("passengerTripLocationState", JSONObject()).getJSONObject("data").getBoolean("running"))
        // State is per ride, so asking about another ride id reports not running.
        assertFalse(app.call("passengerTripLocationState", JSONObject().put("rideId", "other")).getJSONObject("data").getBoolean("running"))

        // Starting with status completed reports not running and stops the running service.
        assertFalse(app.call("startPassengerTripLocation", options("ride-1", "completed")).getJSONObject("data").getBoolean("running"))
        assertEquals(PassengerTripLocationService::class.java.name, shadowOf(context).nextStoppedService?.component?.className)
        assertFalse(app.call("startPassengerTripLocation", options(" ", "accepted")).getJSONObject("data").getBoolean("running"))
        // With nothing running, stop still records a stop of the service.
        assertFalse(app.call("stopPassengerTripLocation", JSONObject()).getJSONObject("data").getBoolean("running"))
        assertEquals(PassengerTripLocationService::class.java.name, shadowOf(context).nextStoppedService?.component?.className)
    }

    /** The service is instrumented so that its wall clock moves with Robolectric's. */
    @Test
    @Config(instrumentedPackages = ["pe.dorravex.app.PassengerTripLocationService"])
    fun aServiceRestartedByAndroidKeepsTheRidesThreeHourLimit() {
        app.listen("passengerTripLocationStopped")
        app.call("startPassengerTripLocation", options("ride-1", "accepted"))
        val first = runStartedService()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        // A status change is a new intent, and the last one is the one Android redelivers.
        app.call("startPassengerTripLocation", options("ride-1", "in_progress"))
        val last = shadowOf(context).nextStartedService
        // The running service takes the newer intent as start id 2.
        first.withIntent(last).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        first.destroy()
        // Two hours in, Android destroys the service and recreates it from the last intent,
        // flagged as a redelivery.
        Robolectric.buildService(PassengerTripLocationService::class.java, last).create().startCommand(Service.START_FLAG_REDELIVERY, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59))
        // 1 h + 1 h + 59 min after the first start, the ride is still tracked. Two more minutes
        // pass three hours, and tracking stops as expired.
        assertEquals("ride-1", PassengerTripLocationService.currentRideId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals("expired", app.event("passengerTripLocationStopped").getString("reason"))
    }

    @Test
    fun invalidStartsStopAndANewRideSchedulesTheTimeout() {
        app.listen("passengerTripLocationStopped")
        // A blank ride id makes the service stop itself.
        assertTrue(shadowOf(startService(rideId = " ").get()).isStoppedBySelf)
        startService(status = "completed")
        // A completed status gives invalid_start, and so do having no signed-in user and a denied
        // fine-location permission below.
        assertEquals("invalid_start", app.event("passengerTripLocationStopped").getString("reason"))
        FirebaseAuth.getInstance().signOut()
        startService()
        assertEquals("invalid_start", app.event("passengerTripLocationStopped").getString("reason"))
        FirebaseAuth.getInstance().signInWithEmailAndPassword("rider@example.com", "secret123")
        app.idle()
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val denied = startService()
        assertEquals("invalid_start", app.event("passengerTripLocationStopped").getString("reason"))
        assertTrue(shadowOf(denied.get()).isStoppedBySelf)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        // Started 2 h 59 min ago: the 3 h limit is one minute away.
        val controller = startService(rideId = "ride-2") { putExtra("startedAtMs", System.currentTimeMillis() - 179 * 60_000L) }
        val service = controller.get()
        // The accepted status sets a 4-second interval, and in_progress sets 5 seconds.
        assertEquals(4_000L, service.currentIntervalMs)
        service.uploadCount = 5
        // The same ride with a new status keeps the counters and the deadline; the interval follows the status.
        controller.withIntent(Intent(context, PassengerTripLocationService::class.java).putExtra("rideId", "ride-2")
            .putExtra("status", "in_progress").putExtra("startedAtMs", System.currentTimeMillis())).startCommand(0, 2)
        assertEquals(5, service.uploadCount)
        assertEquals(5_000L, service.currentIntervalMs)
        // The second intent's startedAtMs would allow three more hours, yet 59 + 2 seconds later
        // the ride expires on the first intent's deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals("ride-2", PassengerTripLocationService.currentRideId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(JSONObject().put("rideId", "ride-2").put("reason", "expired").toString(), app.event("passengerTripLocationStopped").toString())
        // Expiry clears the current ride.
        assertEquals(null, PassengerTripLocationService.currentRideId)
        // A new ride resets the counters.
        controller.withIntent(Intent(context, PassengerTripLocationService::class.java).putExtra("rideId", "ride-3")
            .putExtra("status", "sos")).startCommand(0, 3)
        assertEquals(0, service.uploadCount)
        FirebaseAuth.getInstance().signOut()
        deliver(5, -12.0, -77.0)
        // With the user signed out, the next fix stops tracking with signed_out instead of
        // uploading. No upload happens anywhere in this test.
        assertEquals("signed_out", app.event("passengerTripLocationStopped").getString("reason"))
        assertEquals(0, uploads().size)
    }

    @Test
    fun uploadsFollowTheCadenceAndStopOnAPermanentError() {
        app.listen("passengerTripLocationStopped")
        val service = startService().get()
        // settle lets the service fetch its installation id, which it keeps in authToken.
        settle()
        val installationId = service.authToken
        assertNotNull("installation id", installationId)
        service.authToken = null // a fix without the installation id is dropped while the id is fetched
        deliver(5, -12.0, -77.0)
        // The dropped fix started a new fetch, which brought back the same id.
        assertEquals(installationId, service.authToken)
        deliver(5, -12.0, -77.0, accuracy = 80f) // too coarse
        // Neither the fix without an id nor the 80 m fix was uploaded.
        assertEquals(0, uploads().size)
        // A 10 m fix, 5 s later, is the first upload.
        deliver(5, -12.0, -77.0)
        val first = uploads().single()
        assertEquals("ride-1", first.getString("rideId"))
        assertEquals(-12.0, first.getJSONObject("location").getDouble("lat"), 0.0)
        assertEquals(10.0, first.getJSONObject("location").getDouble("accuracy"), 0.0)
        for (key in listOf("capturedAtMs", "deviceNowMs", "ageMs", "deviceManufacturer", "deviceModel", "appVersion")) assertTrue(key, first.has(key))
        // The id kept in authToken travels as installationId.
        assertEquals(service.authToken, first.getString("installationId"))
        assertEquals(-12.0, service.lastSentLocation!!.lat, 0.0)
        deliver(5, -12.00001, -77.0) // 5 s later but moved ~1 m: dropped
        assertEquals(1, uploads().size)
        // Two fixes queued together: the second arrives while the first upload is in flight.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        // -12.0005 is about 55 m from the last sent fix.
        manager.simulateLocation(fix(-12.0005, -77.0, 10f))
        // advanceBy moves SystemClock without running the looper, so the second fix comes 5 s
        // later while the first upload is still in flight.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        manager.simulateLocation(fix(-12.001, -77.0, 10f))
        settle()
        assertEquals(2, uploads().size)
        // Only the first of the pair was sent. The fix that arrived mid-upload was dropped, not
        // queued.
        assertEquals(-12.0005, service.lastSentLocation!!.lat, 0.0)

        app.backend.fail("updatePassengerWaitingLocation", "UNAVAILABLE", "down", null)
        deliver(31, -12.00051, -77.0) // 30 s on, any movement is sent
        assertEquals(3, uploads().size)
        // A transient failure still counts as an attempt and raises failureCount.
        assertEquals(1, service.failureCount)
        deliver(3, -12.002, -77.0) // inside the 4 s back-off
        assertEquals(3, uploads().size)
        app.backend.fail("updatePassengerWaitingLocation", "FAILED_PRECONDITION", "ride over", null)
        // This fix comes 3 s + 2 s = 5 s after the failure, past the 4-second back-off, so it is
        // sent.
        deliver(2, -12.003, -77.0)
        assertEquals(4, uploads().size)
        // A permanent error stops tracking with reason server_ plus the lowercase Functions code,
        // and the service stops itself.
        assertEquals(JSONObject().put("rideId", "ride-1").put("reason", "server_failed-precondition").toString(),
            app.event("passengerTripLocationStopped").toString())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
