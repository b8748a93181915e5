/*
 * Robolectric tests that drive the native plugin through the app harness from RideJobsBase and
 * check, for each bridge method, both the reply the web layer receives and the side effect on the
 * device: the payload the fake backend recorded, the activity started, or the notification and
 * clipboard state. Backend answers and failures are set per function name, before the call they
 * feed. Started activities are read back with started(), one at a time, in the order the plugin
 * started them.
 */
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
import org.junit.Assert.assertEquals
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

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call here reads the
     * next activity started since the last read.
     */
    private fun started(): Intent = shadowOf(app.activity).nextStartedActivity

    @Test
    fun supportTicketAndMessages() {
        signIn()
        // Categories match case-sensitively: "Cobro" is refused, while "cobro" passes further
        // down.
        rejectsLocally("createSupportTicket", obj("category" to "Cobro", "message" to "Me cobraron de más"), "INVALID_SUPPORT_CATEGORY")
        // The length is checked after trimming: "   corto   " has eleven characters but only five
        // once trimmed, and it is refused, while " No me llega " trims to eleven and passes.
        rejectsLocally("createSupportTicket", obj("category" to "cobro", "message" to "   corto   "), "INVALID_SUPPORT_MESSAGE")
        // One answer serves all six calls below. It carries only ticketId, so reused:false in each
        // result comes from the plugin, not the backend.
        app.backend.reply("createTicket", mapOf("ticketId" to "t-1"))
        for (category in listOf("registro", "cobro", "ubicacion", "objeto_olvidado", "incidencia", "seguridad")) {
            // A blank relatedRideId counts as absent, and the message reaches the backend trimmed.
            assertEquals("""{"ok":true,"ticketId":"t-1","reused":false}""", json(app.call("createSupportTicket", obj("category" to category, "message" to " No me llega ", "relatedRideId" to " "))))
        }
        // The expected payload belongs to seguridad, the last category in the loop. With no ride
        // id, the payload has neither relatedRideId nor flow.
        assertEquals("""{"category":"seguridad","message":"No me llega"}""", sent("createTicket").toString())
        app.call("createSupportTicket", obj("category" to "registro", "message" to "No me llega", "relatedRideId" to "r-1"))
        // flow:passenger appears together with the ride id.
        assertEquals("""{"category":"registro","message":"No me llega","flow":"passenger","relatedRideId":"r-1"}""", sent("createTicket").toString())
        app.backend.fail("createTicket", "RESOURCE_EXHAUSTED", "Ya tienes 3 consultas abiertas.", null)
        // A backend failure becomes SUPPORT_CREATE_FAILED with the server's text. The
        // RESOURCE_EXHAUSTED status shows up in the details in Firebase Functions' lowercase
        // hyphenated form, and serverMessage:true marks the text as the server's own.
        assertEquals("""SUPPORT_CREATE_FAILED Ya tienes 3 consultas abiertas. {"functionsCode":"resource-exhausted","serverMessage":true}""",
            err(app.call("createSupportTicket", obj("category" to "cobro", "message" to "Me cobraron de más"))))

        // A 1001-character message is refused, so the upper limit is at most 1000.
        rejectsLocally("postSupportMessage", obj("ticketId" to "t-1", "message" to "x".repeat(1001)), "INVALID_SUPPORT_MESSAGE")
        rejectsLocally("postSupportMessage", obj("message" to "hola"), "INVALID_TICKET_ID")
        app.backend.reply("postTicketMessage", mapOf("ok" to true))
        // The ticket id and the message are both trimmed, and the result echoes the trimmed id.
        assertEquals("""{"ok":true,"ticketId":"t-1"}""", json(app.call("postSupportMessage", obj("ticketId" to " t-1 ", "message" to " Gracias "))))
        assertEquals("""{"ticketId":"t-1","message":"Gracias"}""", sent("postTicketMessage").toString())
        app.backend.reply("markTicketRead", emptyMap<String, Any>())
        // An empty backend answer is enough, because the result is built from the ticket id the
        // caller passed.
        assertEquals("""{"ok":true,"ticketId":"t-1"}""", json(app.call("markSupportTicketRead", obj("ticketId" to "t-1"))))
        assertEquals("""{"ticketId":"t-1"}""", sent("markTicketRead").toString())
    }

    @Test
    fun supportWhatsAppOnlyOpensTrustedNumbers() {
        assertEquals("""{"opened":true}""", json(app.call("openSupportWhatsApp", obj("url" to "https://wa.me/51987654321", "message" to "Hola & ¿ayuda?"))))
        // The message is form-encoded into the text parameter: spaces become +, & becomes %26, and
        // ¿ and ? are percent-escaped, ¿ as its two UTF-8 bytes.
        assertEquals("android.intent.action.VIEW https://wa.me/51987654321?text=Hola+%26+%C2%BFayuda%3F", started().run { "$action $dataString" })
        // A number one digit short, an extra path segment and another host are all refused. The
        // call then opens the default support chat instead, with the default greeting, since no
        // message is passed.
        for (url in listOf("https://wa.me/5198765432", "https://wa.me/51987654321/x", "https://evil.example/51987654321")) {
            app.call("openSupportWhatsApp", obj("url" to url))
            assertEquals("https://wa.me/51900000000?text=Hola%2C+necesito+ayuda+con+Rutalia.", started().dataString)
        }
    }

    /** Sends `method`, checks it waits for Android's permission screen, answers it as Android does; the call's reply. */
    private fun requestAnswered(method: String, vararg grants: Pair<String, Boolean>): String {
        // Suffixing the number of replies already pending keeps this callback id apart from those
        // of earlier requests whose replies are still held.
        val id = "$method-${app.pending().size}"
        // The message is posted straight to the bridge rather than through app.call, so the test
        // can look for the reply both before and after Android's answer.
        app.activity.bridge.postMessage(obj("callbackId" to id, "pluginId" to "DorravexNative", "methodName" to method).toString())
        val reply = { app.pending().firstOrNull { it.optString("callbackId") == id } }
        // No reply yet: the plugin has to hold the call until the permission screen returns.
        assertNull(reply())
        // Robolectric records the permission request as an activity started for result, and its
        // intent lists the permissions asked for.
        val request = shadowOf(app.activity).nextStartedActivityForResult.intent
        val names = grants.map { it.first }.toTypedArray()
        // The plugin must ask for exactly these permissions, in this order.
        assertEquals(names.toList(), request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        // Grants are applied before the result is delivered, so a state read while handling the
        // result already sees them.
        grants.filter { it.second }.forEach { shadowOf(context).grantPermissions(it.first) }
        val results = grants.map { if (it.second) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray()
        // RESULT_OK with parallel name and result arrays is the shape Android's permission screen
        // returns.
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        return json(reply()!!)
    }

    @Test
    fun permissionRequestsResolveTheNewState() {
        val (coarse, fine) = Manifest.permission.ACCESS_COARSE_LOCATION to Manifest.permission.ACCESS_FINE_LOCATION
        assertEquals("""{"location":"prompt"}""", json(app.call("checkTrackingPermissions")))
        assertEquals("""{"location":"denied"}""", requestAnswered("requestTrackingPermissions", coarse to false, fine to false))
        // After a denial, checking reports denied rather than prompt.
        assertEquals("""{"location":"denied"}""", json(app.call("checkTrackingPermissions")))
        assertEquals("""{"location":"granted"}""", requestAnswered("requestTrackingPermissions", coarse to true, fine to true))
        // Once both permissions are granted, a request answers directly through app.call, without
        // the permission-screen exchange.
        assertEquals("""{"location":"granted"}""", json(app.call("requestTrackingPermissions")))
        assertEquals("""{"notifications":"prompt"}""", json(app.call("checkNotificationPermission")))
        assertEquals("""{"notifications":"granted"}""", requestAnswered("requestNotificationPermission", Manifest.permission.POST_NOTIFICATIONS to true))
        assertEquals("""{"notifications":"granted"}""", json(app.call("requestNotificationPermission")))
    }

    @Test
    fun locationSettingsPromptOnlyWhenLocationIsOff() {
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        manager.setLocationEnabled(false)
        // With location off, the plugin reports prompted:true and starts the system location
        // settings for result, under request code 7220.
        assertEquals("""{"enabled":false,"prompted":true}""", json(app.call("promptLocationSettings")))
        val prompt = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals("${Settings.ACTION_LOCATION_SOURCE_SETTINGS} 7220", "${prompt.intent.action} ${prompt.requestCode}")
        manager.setLocationEnabled(true)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With location on and GPS enabled, it reports enabled and starts nothing.
        assertEquals("""{"enabled":true,"prompted":false}""", json(app.call("promptLocationSettings")))
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
    }

    @Test
    fun appSettingsAndCapabilities() {
        assertEquals("""{"opened":true}""", json(app.call("openAppSettings")))
        // The details screen opens for the package URI pe.dorravex.pasajero, which differs from
        // the Kotlin package of these classes.
        assertEquals("${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} package:pe.dorravex.pasajero", started().run { "$action $dataString" })
        // These capabilities come back true with no setup in this test.
        assertEquals("""{"nativeAuth":true,"nativePush":true,"appCheckPlayIntegrity":true}""", json(app.call("getCapabilities")))
    }

    @Test
    fun operationalDeviceCallsCarryTheDevice() {
        rejectsLocally("claimOperationalDevice", obj(), "UNAUTHENTICATED")
        signIn()
        // With no options, claim sends action inspect, while get and release send an empty
        // payload.
        for ((name, payload) in listOf("claimOperationalDevice" to """{"action":"inspect"}""", "getOperationalDeviceState" to "{}", "releaseOperationalDevice" to "{}")) {
            app.backend.reply(name, mapOf("ok" to true))
            // The result is empty even though the backend answers ok:true.
            assertEquals("{}", json(app.call(name)))
            assertEquals(payload, sentProtected(name))
        }
        // A given action replaces the inspect default.
        app.call("claimOperationalDevice", obj("action" to "claim"))
        assertEquals("""{"action":"claim"}""", sentProtected("claimOperationalDevice"))
        app.backend.fail("releaseOperationalDevice", "PERMISSION_DENIED", "no", null)
        // Even PERMISSION_DENIED maps to the general OPERATIONAL_DEVICE_FAILED.
        assertEquals("OPERATIONAL_DEVICE_FAILED", code(app.call("releaseOperationalDevice")))
    }

    @Test
    fun clearRideNotificationsKeepsTheGivenRide() {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val note = Notification.Builder(context, "dorravex_rides_v1").setSmallIcon(android.R.drawable.ic_dialog_info).build()
        // All three share id 1 and differ only by tag, so each stays a separate active
        // notification.
        for (tag in listOf("ride_a", "ride_b", "support_1")) manager.notify(tag, 1, note)
        // With keepRideId "b", ride_b stays and ride_a goes. support_1 is untouched because its
        // tag lacks the ride_ prefix.
        data(app.call("clearRideNotifications", obj("keepRideId" to "b")))
        assertEquals(setOf("ride_b", "support_1"), manager.activeNotifications.map { it.tag }.toSet())
        // A blank keepRideId keeps no ride, so every ride_ notification is removed.
        data(app.call("clearRideNotifications", obj("keepRideId" to " ")))
        assertEquals(listOf("support_1"), manager.activeNotifications.map { it.tag })
    }

    @Test
    fun copyAndShare() {
        rejectsLocally("copyText", obj("text" to "  "), "INVALID_COPY_TEXT")
        // Blank text is refused. Otherwise the text is trimmed and the label becomes the clip's
        // description label.
        assertEquals("""{"copied":true}""", json(app.call("copyText", obj("text" to " R-123 ", "label" to "Código"))))
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Código R-123", "${clip.description.label} ${clip.getItemAt(0).text}")

        rejectsLocally("shareText", obj("message" to " "), "INVALID_SHARE_MESSAGE")
        assertEquals("""{"opened":true}""", json(app.call("shareText", obj("message" to " Mi viaje "))))
        val chooser = started()
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The chooser is titled Compartir and wraps a send intent that carries the trimmed
        // message.
        assertEquals("${Intent.ACTION_CHOOSER} Compartir Mi viaje", "${chooser.action} ${chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)} ${shared.getStringExtra(Intent.EXTRA_TEXT)}")

        data(app.call("shareTrustedContactMessage", obj("message" to "Voy en camino", "phone" to "+51 987-654-321")))
        // Only the phone's digits form the wa.me number, with +, spaces and hyphens dropped, and
        // the message is form-encoded.
        assertEquals("https://wa.me/51987654321?text=Voy+en+camino", started().dataString)
        data(app.call("shareTrustedContactMessage", obj("message" to "Voy en camino")))
        // Without a phone, sharing falls back to the chooser.
        assertEquals(Intent.ACTION_CHOOSER, started().action)
    }

    @Test
    fun externalUrlsOnlyOnTheAppsHost() {
        // The URL is trimmed but keeps its case. Transit.example is accepted while only other
        // schemes and hosts are refused below, so host matching ignores case.
        assertEquals("""{"opened":true}""", json(app.call("openExternalUrl", obj("url" to " https://Transit.example/ayuda "))))
        val opened = started()
        assertEquals("${Intent.ACTION_VIEW} https://Transit.example/ayuda", "${opened.action} ${opened.dataString}")
        // The custom-tabs session extra shows the page opens as a Custom Tab.
        assertTrue(opened.extras!!.containsKey("android.support.customtabs.extra.SESSION"))
        // Refused are plain http, another host, a www subdomain, a javascript: URL and an empty
        // string, and none of them starts an activity.
        for (url in listOf("http://transit.example/ayuda", "https://evil.example/", "https://www.transit.example/", "javascript:alert(1)", "")) {
            rejectsLocally("openExternalUrl", obj("url" to url), "INVALID_EXTERNAL_URL")
        }
        assertNull(shadowOf(app.activity).nextStartedActivity)
    }
}
