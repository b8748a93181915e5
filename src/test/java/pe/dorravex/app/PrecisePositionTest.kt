/*
 * Robolectric tests for getPrecisePosition. Each test sends the request as a JSON message through
 * the activity's Bridge and pushes simulated GPS fixes into the shadow LocationManager. It then
 * looks for the answer among the harness's pending replies by callbackId. Permissions are granted
 * before app.start(), and tearDown stops the harness after every test. A fix only resolves a call
 * that is already listening, so post must run before deliver.
 */
package pe.dorravex.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PrecisePositionTest {
    private val app = AppHarness()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Added to each fix's time and incremented per fix, so two fixes made in the same millisecond
     * still count as newer than the last one.
     */
    private var sent = 0L
    /**
     * Resolved once per test and shared by deliver and the permission test; the shadow is what
     * lets a test switch location off and inject fixes.
     */
    private val manager by lazy { shadowOf(context.getSystemService(LocationManager::class.java)) }

    @After
    fun tearDown() = app.stop()

    /**
     * Throws a JSONException when the reply has no error object, so a call that resolves instead
     * of rejecting fails the test here.
     */
    private fun error(reply: JSONObject) = reply.getJSONObject("error").getString("code")

    /**
     * Sends getPrecisePosition through the Bridge without waiting, so fixes can come in meanwhile. All three
     * numbers are sent: the PluginCall stand-in's getDouble(key, null) throws for a missing key.
     */
    private fun post(options: JSONObject, id: String = "pp") {
        // Only absent keys get a default, so the caller's values win: post({targetAccuracyM: 10})
        // sends 10, 8000 and 10000.
        for ((key, value) in listOf("targetAccuracyM" to 15, "timeoutMs" to 8_000, "maxAgeMs" to 10_000)) {
            if (!options.has(key)) options.put(key, value)
        }
        // The callbackId set here is the key reply() later matches on, so concurrent calls in one
        // test need distinct ids.
        app.activity.bridge.postMessage(JSONObject().put("callbackId", id).put("pluginId", "DorravexNative")
            .put("methodName", "getPrecisePosition").put("options", options).toString())
        // Runs the queued work so the request is already listening before any fix arrives.
        app.idle()
    }

    /**
     * Null while the call is still pending; the first reply with a matching callbackId wins.
     */
    private fun reply(id: String = "pp") = app.pending().firstOrNull { it.optString("callbackId") == id }

    /** Half a second on (the tracker's min update interval), then one fix with [accuracy] and [ageMs]. */
    private fun deliver(lat: Double, accuracy: Float, ageMs: Long = 0) {
        // At 600 ms this wait exceeds the half-second interval, so every fix counts as a separate
        // update rather than being throttled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = -77.0
            this.accuracy = accuracy
            // Only the wall-clock time carries the age, while elapsedRealtimeNanos is always
            // current; with ageMs 60000 the fix is a minute old.
            time = System.currentTimeMillis() - ageMs + ++sent // wall clock, strictly newer each time
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        app.idle()
    }

    @Test
    fun rejectsWithoutPermissionOrWithLocationOff() {
        app.start()
        // With no location permission granted yet, the call is rejected before location state
        // matters.
        assertEquals("LOCATION_PERMISSION_DENIED", error(app.call("getPrecisePosition")))
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine permission is now granted but the provider is off, so the rejection changes to
        // LOCATION_DISABLED.
        manager.setLocationEnabled(false)
        assertEquals("LOCATION_DISABLED", error(app.call("getPrecisePosition")))
    }

    @Test
    fun resolvesTheFirstFixWithinTargetAccuracy() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.start()
        post(JSONObject().put("targetAccuracyM", 10))
        // 40 m misses the 10 m target, so the call keeps waiting.
        deliver(-12.1, 40f)
        deliver(-12.2, 20f, ageMs = 60_000) // older than the 10 s max age
        assertNull(reply())
        // 8 m is within 10 m and fresh, so this is the fix that resolves.
        deliver(-12.3, 8f)
        val data = reply()!!.getJSONObject("data")
        assertEquals(-12.3, data.getDouble("lat"), 0.0)
        assertEquals(-77.0, data.getDouble("lng"), 0.0)
        assertEquals(8.0, data.getDouble("accuracy"), 0.0)
        // capturedAtMs must lie within one second of now.
        assertEquals(System.currentTimeMillis().toDouble(), data.getDouble("capturedAtMs"), 1_000.0)
        assertFalse(data.has("approximate"))

        // Coarse permission only: approximate mode stops at the first batch, keeping the last known 8 m fix over it.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // A 5 m target with only coarse permission; nothing resolves before a fix arrives.
        post(JSONObject().put("targetAccuracyM", 5), "coarse")
        assertNull(reply("coarse"))
        // The new fix is 40 m, yet the reply carries the earlier 8 m fix at -12.3, flagged
        // approximate.
        deliver(-12.5, 40f)
        val approximate = reply("coarse")!!.getJSONObject("data")
        assertEquals(-12.3, approximate.getDouble("lat"), 0.0)
        assertEquals(true, approximate.getBoolean("approximate"))
    }

    @Test
    fun timeoutResolvesTheBestFixOrLocationUnavailable() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.start()
        // timeoutMs 500 is clamped up to 1 s.
        post(JSONObject().put("targetAccuracyM", 1).put("timeoutMs", 500))
        // 900 ms is still under the clamped one-second timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(reply())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // At 1100 ms the timeout has passed and no fix was delivered, so the call rejects.
        assertEquals("LOCATION_UNAVAILABLE", error(reply()!!))

        // A 5 m target none of the fixes reach, so the timeout picks the best fix seen.
        post(JSONObject().put("targetAccuracyM", 5).put("timeoutMs", 5_000), "best")
        deliver(-12.1, 30f)
        deliver(-12.2, 12f) // clearly more accurate: replaces
        deliver(-12.3, 14f) // about as accurate and newer: replaces
        deliver(-12.4, 40f) // worse: kept out
        // After the timeout the 14 m fix at -12.3 is returned, not the 12 m one it replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val data = reply("best")!!.getJSONObject("data")
        assertEquals(-12.3, data.getDouble("lat"), 0.0)
        assertEquals(14.0, data.getDouble("accuracy"), 0.0)
    }
}
