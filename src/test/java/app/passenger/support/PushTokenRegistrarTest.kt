/*
 * Runs PushTokenRegistrar.syncPushToken against a LocalBackend under a Spanish-Peru configuration
 * with a fixed device maker and model. It checks the registerPushToken payload, deduplication by
 * signature within the window, reuse of an in-flight task and the signed-out case.
 */
package app.passenger.support

import android.os.Looper
import backend.LocalBackend
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "es-rPE")
class PushTokenRegistrarTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = LocalBackend()

    @Before
    fun setUp() {
        backend.start()
        backend.reply("registerPushToken", mapOf("ok" to true))
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-A515F")
    }

    @After
    fun stop() = backend.stop()

    private fun signIn() {
        // The sign-in completes through main-looper callbacks, so idling the looper finishes it
        // before the test calls syncPushToken.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@example.pe", "secreto1")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles the main looper until the task (a background HTTP call) has completed and its listeners ran. */
    private fun <T> await(task: Task<T>): Task<T> {
        val deadline = System.currentTimeMillis() + 10_000
        // Sleeping between idles gives the background request time. After 10 s the loop gives up
        // and returns the task even if it is still running.
        while (!task.isComplete && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return task
    }

    private fun sent() = backend.requests().filter { it.name == "registerPushToken" }.map { it.data as JSONObject }

    @Test
    fun twoSyncsWithinSixHoursRegisterOnce() {
        signIn()
        assertTrue(await(PushTokenRegistrar.syncPushToken(app, "inst-1")).isSuccessful)
        // The second call uses the same signature inside the window, so single() fails if it sent
        // a second request.
        await(PushTokenRegistrar.syncPushToken(app, "inst-1"))

        val payload = sent().single()
        assertEquals("inst-1", payload.getString("installationId"))
        assertEquals("android", payload.getString("platform"))
        assertEquals("0.13.28-field", payload.getString("appVersion"))
        assertEquals("78", payload.getString("buildNumber"))
        // The model string is the manufacturer and the model joined by a space; the locale comes
        // from the es-rPE qualifier.
        assertEquals("samsung SM-A515F", payload.getString("deviceModel"))
        assertEquals("es-PE", payload.getString("locale"))
    }

    @Test
    fun syncsAgainAfterTheWindowOrWithANewSignature() {
        signIn()
        await(PushTokenRegistrar.syncPushToken(app, "inst-1"))
        val prefs = app.getSharedPreferences("dorravex_push", 0)
        // Moving the last sync 7 hours back (25_200_000 ms) puts it outside the window. commit
        // writes synchronously, so the next call sees it.
        prefs.edit().putLong("last_sync_at", System.currentTimeMillis() - 7 * 3_600_000L).commit()
        await(PushTokenRegistrar.syncPushToken(app, "inst-1"))
        // Changing the stored app language to en changes the locale to en-PE and with it the
        // signature, which forces a third send.
        app.getSharedPreferences("dorravex_app_language", 0).edit().putString("lang", "en").commit()
        await(PushTokenRegistrar.syncPushToken(app, "inst-1"))

        assertEquals(listOf("es-PE", "es-PE", "en-PE"), sent().map { it.getString("locale") })
    }

    @Test
    fun aRunningRegistrationIsReused() {
        signIn()
        // A server that never answers keeps the first registration running.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty(FirebaseFunctions.ORIGIN_PROPERTY, "http://127.0.0.1:${silent.localPort}")
            // The socket on port 0 gets a free port and never accepts, so this request stays
            // pending until use closes the socket.
            val first = PushTokenRegistrar.syncPushToken(app, "inst-1")
            // While the first task is still pending, the same arguments return the identical Task
            // instance.
            assertSame(first, PushTokenRegistrar.syncPushToken(app, "inst-1"))
        }
    }

    @Test
    fun nothingIsSentWithoutASignedInUser() {
        // Reading result of a failed task throws, so this also proves the task succeeded with
        // null.
        assertNull(await(PushTokenRegistrar.syncPushToken(app, "inst-1")).result)
        assertEquals(0, backend.requests().size)
    }
}
