/*
 * Checks that starting the app harness creates the three notification channels and that a plugin
 * call made through the Bridge returns a success reply. The reply's data must report the backend
 * as configured and no user as authenticated.
 */
package pe.dorravex.app

import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = AppHarness()

    @After
    fun stop() = app.stop()

    @Test
    fun startCreatesChannelsAndAnswersThroughTheBridge() {
        app.start()
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
        for (id in listOf("dorravex_general_v1", "dorravex_rides_v1", "dorravex_safety_v1")) {
            assertNotNull(id, manager.getNotificationChannel(id))
        }
        // No sign-in happens before this call, so authenticated must come back false.
        val reply = app.call("getFirebaseStatus")
        assertTrue(reply.toString(), reply.getBoolean("success"))
        assertEquals(true, reply.getJSONObject("data").getBoolean("configured"))
        assertEquals(false, reply.getJSONObject("data").getBoolean("authenticated"))
    }
}
