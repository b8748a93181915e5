package pe.dorravex.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportDeviceJobsTest : RideJobsBase() {
    private val context get() = RuntimeEnvironment.getApplication()

    private fun started(): Intent = shadowOf(app.activity).nextStartedActivity

    @Test
    fun supportTicketAndMessages() {
        signIn()
        rejectsLocally("createSupportTicket", obj("category" to "Cobro", "message" to "Me cobraron de más"), "INVALID_SUPPORT_CATEGORY")
        rejectsLocally("createSupportTicket", obj("category" to "cobro", "message" to "   corto   "), "INVALID_SUPPORT_MESSAGE")
        app.backend.reply("createTicket", mapOf("ticketId" to "t-1"))
        for (category in listOf("registro", "cobro", "ubicacion", "objeto_olvidado", "incidencia", "seguridad")) {
            val ticket = data(app.call("createSupportTicket", obj("category" to category, "message" to " No puedo registrarme ", "relatedRideId" to " ")))
            assertEquals("""{"ok":true,"ticketId":"t-1","reused":false}""", ticket.toString())
        }
        assertEquals("""{"category":"seguridad","message":"No puedo registrarme"}""", sent("createTicket").toString())
        app.call("createSupportTicket", obj("category" to "registro", "message" to "No puedo registrarme", "relatedRideId" to "r-1"))
        assertEquals("""{"category":"registro","message":"No puedo registrarme","flow":"passenger","relatedRideId":"r-1"}""", sent("createTicket").toString())
        app.backend.fail("createTicket", "RESOURCE_EXHAUSTED", "Ya tienes 3 consultas abiertas.", null)
        val failed = error(app.call("createSupportTicket", obj("category" to "cobro", "message" to "Me cobraron de más")))
        assertEquals("SUPPORT_CREATE_FAILED", failed.getString("code"))
        assertEquals("Ya tienes 3 consultas abiertas.", failed.getString("message"))

        rejectsLocally("postSupportMessage", obj("ticketId" to "t-1", "message" to "x".repeat(1001)), "INVALID_SUPPORT_MESSAGE")
        rejectsLocally("postSupportMessage", obj("message" to "hola"), "INVALID_TICKET_ID")
        app.backend.reply("postTicketMessage", mapOf("ok" to true))
        assertEquals("""{"ok":true,"ticketId":"t-1"}""", data(app.call("postSupportMessage", obj("ticketId" to " t-1 ", "message" to " Gracias "))).toString())
        assertEquals("""{"ticketId":"t-1","message":"Gracias"}""", sent("postTicketMessage").toString())
        app.backend.reply("markTicketRead", emptyMap<String, Any>())
        assertEquals("""{"ok":true,"ticketId":"t-1"}""", data(app.call("markSupportTicketRead", obj("ticketId" to "t-1"))).toString())
        assertEquals("""{"ticketId":"t-1"}""", sent("markTicketRead").toString())
        app.backend.fail("markTicketRead", "INTERNAL", "boom", null)
        assertEquals("SUPPORT_ACTION_FAILED", code(app.call("markSupportTicketRead", obj("ticketId" to "t-1"))))
    }

    @Test
    fun supportWhatsAppOnlyOpensTrustedNumbers() {
        assertTrue(data(app.call("openSupportWhatsApp", obj("url" to "https://wa.me/51987654321", "message" to "Hola & ¿ayuda?"))).getBoolean("opened"))
        val opened = started()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://wa.me/51987654321?text=Hola+%26+%C2%BFayuda%3F", opened.dataString)
        for (url in listOf("https://wa.me/5198765432", "https://wa.me/51987654321/x", "https://evil.example/51987654321")) {
            app.call("openSupportWhatsApp", obj("url" to url))
            assertEquals("https://wa.me/51900000000?text=Hola%2C+necesito+ayuda+con+Rutalia.", started().dataString)
        }
    }

    /** Sends `method` without waiting: the answer comes once Android replies to what it started. */
    private fun send(method: String, options: JSONObject = obj()): String {
        val id = "pending-$method-${app.pending().size}"
        app.activity.bridge.postMessage(obj("callbackId" to id, "pluginId" to "DorravexNative", "methodName" to method, "options" to options).toString())
        return id
    }

    private fun answer(id: String): JSONObject? = app.pending().firstOrNull { it.optString("callbackId") == id }

    /** Answers the permission request the activity made, as Android's permission screen does; returns the call's reply. */
    private fun answerPermissions(id: String, vararg grants: Pair<String, Boolean>): JSONObject {
        assertNull(answer(id))
        val request = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(grants.map { it.first }, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        grants.filter { it.second }.forEach { shadowOf(context).grantPermissions(it.first) }
        val results = grants.map { if (it.second) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, grants.map { it.first }.toTypedArray())
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray()))
        return data(answer(id)!!)
    }

    @Test
    fun permissionRequestsResolveTheNewState() {
        assertEquals("prompt", data(app.call("checkTrackingPermissions")).getString("location"))
        val denied = answerPermissions(send("requestTrackingPermissions"),
            Manifest.permission.ACCESS_COARSE_LOCATION to false, Manifest.permission.ACCESS_FINE_LOCATION to false)
        assertEquals("denied", denied.getString("location"))
        assertEquals("denied", data(app.call("checkTrackingPermissions")).getString("location"))
        val granted = answerPermissions(send("requestTrackingPermissions"),
            Manifest.permission.ACCESS_COARSE_LOCATION to true, Manifest.permission.ACCESS_FINE_LOCATION to true)
        assertEquals("granted", granted.getString("location"))
        // Already granted: answered at once.
        assertEquals("granted", data(app.call("requestTrackingPermissions")).getString("location"))

        assertEquals("prompt", data(app.call("checkNotificationPermission")).getString("notifications"))
        val notifications = answerPermissions(send("requestNotificationPermission"), Manifest.permission.POST_NOTIFICATIONS to true)
        assertEquals("granted", notifications.getString("notifications"))
        assertEquals("granted", data(app.call("requestNotificationPermission")).getString("notifications"))
    }

    @Test
    fun locationSettingsPromptOnlyWhenLocationIsOff() {
        val manager = context.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).setLocationEnabled(false)
        assertEquals("""{"enabled":false,"prompted":true}""", data(app.call("promptLocationSettings")).toString())
        val prompt = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, prompt.intent.action)
        assertEquals(7220, prompt.requestCode)
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals("""{"enabled":true,"prompted":false}""", data(app.call("promptLocationSettings")).toString())
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
    }

    @Test
    fun appSettingsAndCapabilities() {
        assertTrue(data(app.call("openAppSettings")).getBoolean("opened"))
        val settings = started()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:pe.dorravex.pasajero", settings.dataString)
        assertEquals("""{"nativeAuth":true,"nativePush":true,"appCheckPlayIntegrity":true}""", data(app.call("getCapabilities")).toString())
    }

    @Test
    fun operationalDeviceCallsCarryTheDevice() {
        rejectsLocally("claimOperationalDevice", obj(), "UNAUTHENTICATED")
        signIn()
        for (name in listOf("claimOperationalDevice", "getOperationalDeviceState", "releaseOperationalDevice")) {
            app.backend.reply(name, mapOf("ok" to true))
            assertEquals("{}", data(app.call(name)).toString())
            assertDeviceFields(sent(name))
        }
        assertEquals("inspect", sent("claimOperationalDevice").getString("action"))
        assertFalse(sent("releaseOperationalDevice").has("action"))
        app.call("claimOperationalDevice", obj("action" to "claim"))
        assertEquals("claim", sent("claimOperationalDevice").getString("action"))
        app.backend.fail("releaseOperationalDevice", "PERMISSION_DENIED", "no", null)
        assertEquals("OPERATIONAL_DEVICE_FAILED", code(app.call("releaseOperationalDevice")))
    }

    @Test
    fun clearRideNotificationsKeepsTheGivenRide() {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val note = Notification.Builder(context, "dorravex_rides_v1").setSmallIcon(android.R.drawable.ic_dialog_info).build()
        for (tag in listOf("ride_a", "ride_b", "support_1")) manager.notify(tag, 1, note)
        data(app.call("clearRideNotifications", obj("keepRideId" to "b")))
        assertEquals(setOf("ride_b", "support_1"), manager.activeNotifications.map { it.tag }.toSet())
        data(app.call("clearRideNotifications", obj("keepRideId" to " ")))
        assertEquals(listOf("support_1"), manager.activeNotifications.map { it.tag })
    }

    @Test
    fun copyAndShare() {
        rejectsLocally("copyText", obj("text" to "  "), "INVALID_COPY_TEXT")
        assertTrue(data(app.call("copyText", obj("text" to " R-123 ", "label" to "Código"))).getBoolean("copied"))
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Código", clip.description.label)
        assertEquals("R-123", clip.getItemAt(0).text)

        rejectsLocally("shareText", obj("message" to " "), "INVALID_SHARE_MESSAGE")
        assertTrue(data(app.call("shareText", obj("message" to " Mi viaje "))).getBoolean("opened"))
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Compartir", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Mi viaje", shared.getStringExtra(Intent.EXTRA_TEXT))

        data(app.call("shareTrustedContactMessage", obj("message" to "Voy en camino", "phone" to "+51 987-654-321")))
        assertEquals("https://wa.me/51987654321?text=Voy+en+camino", started().dataString)
        data(app.call("shareTrustedContactMessage", obj("message" to "Voy en camino")))
        assertEquals(Intent.ACTION_CHOOSER, started().action)
    }

    @Test
    fun externalUrlsOnlyOnTheAppsHost() {
        assertTrue(data(app.call("openExternalUrl", obj("url" to " https://Transit.example/ayuda "))).getBoolean("opened"))
        val opened = started()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://Transit.example/ayuda", opened.dataString)
        assertTrue(opened.extras!!.containsKey("android.support.customtabs.extra.SESSION"))
        for (url in listOf("http://transit.example/ayuda", "https://evil.example/", "https://www.transit.example/", "javascript:alert(1)", "")) {
            rejectsLocally("openExternalUrl", obj("url" to url), "INVALID_EXTERNAL_URL")
        }
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }
}
