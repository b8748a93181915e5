/*
 * Gives the ride-job test classes one AppHarness per test, started before each test and stopped
 * after it, plus helpers that build JSONObject options and take apart the replies the harness
 * returns. A reply is read as a resolve when "success" is true and it holds a "data" object, or as
 * a reject when "success" is false and it holds an "error" object with code, message and data. The
 * backend helpers read the harness's request log. sentProtected checks and strips the four device
 * fields that a protected call must carry, so that only the call's own payload is compared as a
 * string.
 */
package pe.dorravex.app

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.installations.FirebaseInstallations
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before

/** Shared host for the booking, ride, support and device job tests: the app started, helpers for replies. */
abstract class RideJobsBase {
    /**
     * JUnit builds a fresh instance for each test method, so each test gets its own harness and
     * backend log.
     */
    protected val app = AppHarness()

    @Before
    fun startApp() {
        app.start()
    }

    @After
    fun stopApp() = app.stop()

    /**
     * Creating the account is asynchronous, so idle runs before any call that needs a signed-in
     * user.
     */
    protected fun signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.pe", "secreto123")
        app.idle()
    }

    /**
     * Keys are put in argument order. A null value removes the key under JSONObject.put, so
     * obj("a" to null) gives {}.
     */
    protected fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    /**
     * Extra pairs such as "reference" or "accuracy" go in after lat and lng, which keeps the key
     * order that the string assertions expect.
     */
    protected fun point(lat: Double = -12.12, lng: Double = -77.03, vararg more: Pair<String, Any?>) =
        obj("lat" to lat, "lng" to lng, *more)

    /** The data of a resolve (fails on a reject). */
    protected fun data(reply: JSONObject): JSONObject {
        // The whole reply is the assertion message, so a failure shows what actually came back.
        assertTrue(reply.toString(), reply.getBoolean("success"))
        return reply.getJSONObject("data")
    }

    /** The error of a reject (fails on a resolve). */
    protected fun error(reply: JSONObject): JSONObject {
        assertFalse(reply.toString(), reply.getBoolean("success"))
        return reply.getJSONObject("error")
    }

    protected fun code(reply: JSONObject): String = error(reply).getString("code")

    /** A reject as "code message data". */
    protected fun err(reply: JSONObject) = error(reply).run { "${getString("code")} ${getString("message")} ${getJSONObject("data")}" }

    /**
     * Names of every backend request in arrival order.
     */
    protected fun names() = app.backend.requests().map { it.name }

    /** The data of the last request the backend received for `name`. */
    protected fun sent(name: String): JSONObject = app.backend.requests().last { it.name == name }.data as JSONObject

    /** Calls `method` and checks it rejects with `code` and sends nothing to the backend. */
    protected fun rejectsLocally(method: String, options: JSONObject, code: String) {
        // The count taken before the call proves that the reject happened before anything reached
        // the backend.
        val before = app.backend.requests().size
        assertEquals(code, code(app.call(method, options)))
        assertEquals(before, app.backend.requests().size)
    }

    /** The last payload of a protected call `name`, after checking and removing the device fields it must carry. */
    protected fun sentProtected(name: String): String {
        val payload = sent(name)
        // getId returns a Task, and idle lets it complete so that result can be read.
        val id: Task<String> = FirebaseInstallations.getInstance().id
        app.idle()
        val device = listOf(id.result, android.os.Build.MANUFACTURER, android.os.Build.MODEL, "0.13.28-field")
        // remove returns each value as it deletes the key, so one step checks the device values
        // and leaves only the call's own fields; a missing key yields null and fails the check.
        assertEquals(device, listOf("installationId", "deviceManufacturer", "deviceModel", "appVersion").map { payload.remove(it) })
        return payload.toString()
    }

    protected fun json(reply: JSONObject) = data(reply).toString()
}
