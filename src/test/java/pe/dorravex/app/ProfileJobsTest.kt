package pe.dorravex.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Identity, profile, onboarding, referral, places and trusted-contact jobs (issue 10) through the Bridge. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest : AccountJobsBase() {
    private fun sentData(name: String) = app.sent(name).last().data.toString()

    /** Sends `method` without waiting, runs `during` (picker, camera, a new backend reply), then waits for the answer. */
    private var arounds = 0

    private fun callAround(method: String, options: JSONObject, during: () -> Unit): JSONObject {
        val id = "around${++arounds}"
        app.activity.bridge.postMessage(o("callbackId" to id, "pluginId" to "DorravexNative", "methodName" to method, "options" to options).toString())
        app.idle()
        during()
        val end = System.currentTimeMillis() + 8_000
        while (System.currentTimeMillis() < end) {
            app.pending().firstOrNull { it.optString("callbackId") == id }?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("no answer to $method")
    }

    @Test
    fun getPassengerHomeMapsProfileRideAndAnnouncement() {
        app.signUp()
        val long = "T".repeat(100)
        app.backend.reply("getMyProfile", o(
            "profile" to o("displayName" to "Ana", "email" to "ana@example.pe", "assistanceConsent" to true, "marketingConsent" to "true", "profilePhotoUrl" to "https://img/1"),
            "activeRide" to o("rideId" to "r1", "status" to "assigned"),
            "announcement" to o("id" to "a1", "title" to long, "text" to "x".repeat(300), "tone" to "alert"),
        ))
        val home = app.call("getPassengerHome").data()
        assertEquals("{\"mode\":\"passenger\"}", sentData("getMyProfile"))
        assertEquals("Ana", home.getString("displayName"))
        assertEquals("", home.getString("phone"))
        assertTrue(home.getBoolean("assistanceConsent"))
        assertFalse(home.getBoolean("marketingConsent"))
        assertEquals("https://img/1", home.getString("profilePhotoUrl"))
        assertEquals("r1", home.getString("activeRideId"))
        assertEquals("assigned", home.getString("rideStatus"))
        val announcement = home.getJSONObject("announcement")
        assertEquals(80, announcement.getString("title").length)
        assertEquals(220, announcement.getString("text").length)
        assertEquals("info", announcement.getString("tone"))

        app.backend.reply("getMyProfile", o("profile" to o(), "announcement" to o("id" to "a2", "title" to " ")))
        val plain = app.call("getPassengerHome").data()
        assertFalse(plain.has("announcement") || plain.has("activeRideId") || plain.has("profilePhotoUrl"))
        app.backend.reply("getMyProfile", o("activeRide" to o("rideId" to "r1")))
        assertEquals("PASSENGER_PROFILE_MISSING", app.call("getPassengerHome").code())
    }

    @Test
    fun getPassengerHomeRetriesOnceAfterPermissionDenied() {
        app.signUp()
        app.backend.fail("getMyProfile", "PERMISSION_DENIED", "no role", null)
        assertEquals("PASSENGER_PROFILE_UNAVAILABLE", app.call("getPassengerHome").code())
        assertEquals(2, app.sent("getMyProfile").size)
        val retried = callAround("getPassengerHome", o()) {
            while (app.sent("getMyProfile").size < 3) Thread.sleep(5)
            app.backend.reply("getMyProfile", o("profile" to o("displayName" to "Ana")))
        }
        assertEquals("Ana", retried.data().getString("displayName"))
        assertEquals(4, app.sent("getMyProfile").size)
        app.backend.fail("getMyProfile", "INTERNAL", "boom", null)
        assertEquals("PASSENGER_PROFILE_UNAVAILABLE", app.call("getPassengerHome").code())
        assertEquals(5, app.sent("getMyProfile").size)
    }

    @Test
    fun getPassengerAccountStateMapsTheStateOrTheEndedSession() {
        app.signUp()
        app.backend.reply("getPassengerAccountState", o("exists" to true, "status" to "active", "canUsePassengerApp" to true, "statusUpdatedAtMillis" to 5))
        val state = app.call("getPassengerAccountState").data()
        assertEquals(12, state.length())
        assertTrue(state.getBoolean("exists") && state.getBoolean("canUsePassengerApp"))
        assertFalse(state.getBoolean("identityRequired"))
        assertEquals("active", state.getString("status"))
        assertEquals(5, state.getInt("statusUpdatedAtMillis"))
        app.backend.reply("getPassengerAccountState", o())
        assertEquals("not_registered", app.call("getPassengerAccountState").data().getString("status"))
        app.backend.reply("getPassengerAccountState", "x")
        assertEquals("PASSENGER_ACCOUNT_STATE_INVALID", app.call("getPassengerAccountState").code())
        app.backend.fail("getPassengerAccountState", "UNAUTHENTICATED", "expired", null)
        assertEquals("UNAUTHENTICATED", app.call("getPassengerAccountState").code())
        app.backend.fail("getPassengerAccountState", "INTERNAL", "boom", null)
        assertEquals("PASSENGER_ACCOUNT_STATE_UNAVAILABLE", app.call("getPassengerAccountState").code())
    }

    @Test
    fun identityJobsCheckInputAndMapTheReply() {
        app.signUp()
        app.backend.reply("getPassengerIdentity", o("status" to "verified", "names" to JSONArray().put("Ana").put(JSONObject.NULL), "nested" to o("x" to 1)))
        val identity = app.call("getPassengerIdentity").data()
        assertEquals("verified", identity.getString("status"))
        assertEquals("[\"Ana\",null]", identity.getJSONArray("names").toString())
        assertFalse(identity.has("nested"))

        app.backend.reply("confirmPassengerIdentity", o("ok" to true))
        assertTrue(app.call("confirmPassengerIdentity", o("displayName" to "  " + "N".repeat(100))).data().getBoolean("ok"))
        assertEquals("{\"displayName\":\"${"N".repeat(80)}\"}", sentData("confirmPassengerIdentity"))
        app.call("confirmPassengerIdentity", o("displayName" to " "))
        assertEquals("{}", sentData("confirmPassengerIdentity"))

        assertEquals("INVALID_IDENTITY", app.call("verifyPassengerIdentity", o("documentNumber" to "1234567", "firstSurname" to "Quispe")).code())
        assertEquals("INVALID_IDENTITY", app.call("verifyPassengerIdentity", o("documentNumber" to "12345678", "firstSurname" to " Q ")).code())
        app.backend.fail("verifyPassengerIdentity", "NOT_FOUND", "no match", null)
        val failed = app.call("verifyPassengerIdentity", o("documentNumber" to "12.345.678", "firstSurname" to " Quispe "))
        assertEquals("IDENTITY_FAILED", failed.code())
        assertEquals("No pudimos confirmar tu identidad. Inténtalo otra vez.", failed.msg())
        assertEquals(o("documentType" to "DNI", "documentNumber" to "12345678", "firstSurname" to "Quispe").toString(), sentData("verifyPassengerIdentity"))
    }

    @Test
    fun registerPassengerProfileChecksThePhotoFolderAndReferralCode() {
        val uid = app.signUp()
        val photo = "usersPrivate/$uid/profile/1_perfil"
        for (bad in listOf(
            o("displayName" to "Ana", "profilePhotoPath" to "usersPrivate/otro/profile/1_perfil"),
            o("displayName" to "Ana", "profilePhotoPath" to photo, "referralCode" to "ABC12"),
            o("displayName" to "A", "profilePhotoPath" to photo),
        )) assertEquals("INVALID_PASSENGER_REGISTRATION", app.call("registerPassengerProfile", bad).code())
        assertTrue(app.sent("registerPassenger").isEmpty())

        app.backend.reply("registerPassenger", o())
        val done = app.call("registerPassengerProfile", o("displayName" to " Ana ", "profilePhotoPath" to photo, "referralCode" to " abc123 ",
            "legalVersion" to "v2", "assistanceConsent" to true, "adultConfirmed" to true)).data()
        assertTrue(done.getBoolean("ok"))
        assertEquals("active", done.getString("status"))
        val sent = JSONObject(sentData("registerPassenger"))
        assertEquals("Ana", sent.getString("displayName"))
        assertEquals("ABC123", sent.getString("referralCode"))
        assertEquals("2026-12-15", sent.getString("legalVersion"))
        assertFalse(sent.getBoolean("referralTermsAccepted") || sent.getBoolean("marketingConsent"))
        assertTrue(sent.getBoolean("assistanceConsent") && sent.getBoolean("adultConfirmed") && sent.getBoolean("userAcceptTerms"))

        app.backend.fail("registerPassenger", "ALREADY_EXISTS", "Ese código ya fue usado.", null)
        val taken = app.call("registerPassengerProfile", o("displayName" to "Ana", "profilePhotoPath" to photo))
        assertEquals("PASSENGER_REGISTRATION_FAILED", taken.code())
        assertEquals("Ese código ya fue usado.", taken.msg())
        app.backend.fail("registerPassenger", "INTERNAL", "stack trace", null)
        assertEquals("No fue posible completar el registro.", app.call("registerPassengerProfile", o("displayName" to "Ana", "profilePhotoPath" to photo)).msg())
    }

    @Test
    fun profilePreferencesAndConsentSendWhatTheUserChose() {
        app.signUp()
        assertEquals("INVALID_PASSENGER_PROFILE", app.call("updatePassengerProfile", o("displayName" to "A")).code())
        app.backend.reply("updateMyProfile", o())
        val updated = app.call("updatePassengerProfile", o("displayName" to "Ana", "emergencyContact" to " 999 ", "profilePhotoPath" to " ")).data()
        assertEquals(o("mode" to "passenger", "displayName" to "Ana", "emergencyContact" to "999").toString(), sentData("updateMyProfile"))
        assertEquals("{\"ok\":true,\"mode\":\"passenger\"}", updated.toString())
        app.backend.fail("updateMyProfile", "INTERNAL", "boom", null)
        assertEquals("PASSENGER_PROFILE_UPDATE_FAILED", app.call("updatePassengerProfile", o("displayName" to "Ana")).code())

        app.backend.reply("updateCommunicationPreferences", o())
        assertTrue(app.call("updateCommunicationPreferences", o("marketingConsent" to true)).data().getBoolean("ok"))
        assertEquals(o("flow" to "passenger", "assistanceConsent" to false, "marketingConsent" to true).toString(), sentData("updateCommunicationPreferences"))

        app.backend.reply("recordContactConsent", o())
        assertTrue(app.call("recordContactConsent", o("contactConsent" to true, "contactConsentVersion" to "2026-01-01",
            "contactConsentAcceptedAtMillis" to 1765800000000L, "contactConsentSource" to "onboarding")).data().getBoolean("ok"))
        assertEquals(o("flow" to "passenger", "contactConsent" to true, "contactConsentVersion" to "2026-01-01",
            "contactConsentAcceptedAtMillis" to 1765800000000L, "contactConsentSource" to "onboarding").toString(), sentData("recordContactConsent"))
        app.backend.fail("recordContactConsent", "INTERNAL", "boom", null)
        assertEquals("CONTACT_CONSENT_FAILED", app.call("recordContactConsent").code())
    }

    @Test
    fun setAppLanguageStoresItSetsAuthLanguageAndReRegistersPush() {
        val context = RuntimeEnvironment.getApplication()
        app.signUp()
        context.getSharedPreferences("dorravex_push", 0).edit().putString("installation_id", "inst-1").commit()
        app.backend.reply("registerPushToken", o("ok" to true))
        assertEquals("en", app.call("setAppLanguage", o("lang" to "en")).data().getString("lang"))
        assertEquals("en", context.getSharedPreferences("dorravex_app_language", 0).getString("lang", null))
        app.backend.fail("sendPassengerEmailVerification", "INTERNAL", "boom", null)
        app.call("resendEmailVerification")
        assertEquals(listOf("verifyEmail:en:ana@example.pe"), auth().sentEmails)
        app.call("setAppLanguage", o("lang" to "en"))
        assertEquals("es", app.call("setAppLanguage", o("lang" to "fr")).data().getString("lang"))
        val deadline = System.currentTimeMillis() + 5_000
        while (app.sent("registerPushToken").size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(5)
        Thread.sleep(100)
        val pushes = app.sent("registerPushToken").map { JSONObject(it.data.toString()) }
        assertEquals(listOf("en", "es"), pushes.map { it.getString("locale").take(2) })
        assertEquals("inst-1", pushes[0].getString("installationId"))
    }

    @Test
    fun onboardingAndReferralJobsMapTheReply() {
        app.signUp()
        app.backend.reply("getOnboardingRuntimeConfig", o("supportPhone" to "51911111111", "passengerMapDefaultZoom" to "far"))
        val config = app.call("getOnboardingRuntimeConfig").data()
        assertEquals("{\"flow\":\"passenger\"}", sentData("getOnboardingRuntimeConfig"))
        assertEquals("51911111111", config.getString("supportPhone"))
        assertEquals(15.75, config.getDouble("passengerMapDefaultZoom"), 0.0)
        assertEquals(1, config.getInt("schemaVersion"))
        assertEquals("https://wa.me/51900000000", config.getString("supportWhatsAppUrl"))
        app.backend.fail("getOnboardingRuntimeConfig", "INTERNAL", "boom", null)
        assertEquals("ONBOARDING_CONFIG_FAILED", app.call("getOnboardingRuntimeConfig").code())

        app.backend.reply("reportOnboardingEvent", o())
        assertTrue(app.call("reportOnboardingEvent", o("eventId" to "e1", "seq" to 3, "clientAt" to 1765800000000L, "stage" to "phone",
            "outcome" to "ok", "errorCode" to " ", "marketingConsent" to false)).data().getBoolean("ok"))
        val event = JSONObject(sentData("reportOnboardingEvent"))
        assertEquals(3, event.getInt("seq"))
        assertEquals(1765800000000L, event.getLong("clientAt"))
        assertEquals(78, event.getInt("clientVersionCode"))
        assertEquals("native_passenger", event.getString("source"))
        assertFalse(event.has("errorCode") || event.has("assistanceConsent"))
        assertFalse(event.getBoolean("marketingConsent"))
        app.backend.fail("reportOnboardingEvent", "INVALID_ARGUMENT", "Mensaje del servidor", null)
        val eventFailed = app.call("reportOnboardingEvent")
        assertEquals("ONBOARDING_EVENT_FAILED", eventFailed.code())
        assertEquals("No pudimos guardar el avance.", eventFailed.msg())

        app.backend.reply("reportOnboardingHelpRequest", o())
        assertTrue(app.call("reportOnboardingHelpRequest", o("channel" to "whatsapp", "step" to "phone")).data().getBoolean("ok"))
        assertEquals(o("flow" to "passenger", "channel" to "whatsapp", "step" to "phone").toString(), sentData("reportOnboardingHelpRequest"))
        app.backend.fail("reportOnboardingHelpRequest", "INTERNAL", "boom", null)
        assertEquals("ONBOARDING_HELP_FAILED", app.call("reportOnboardingHelpRequest").code())

        app.backend.reply("getMyReferralSummary", o("code" to "ABC123", "sharingEnabled" to true,
            "campaign" to o("passengerRewardCents" to 500, "endsAt" to 1765800000000L, "passengerQualificationWindowDays" to 30, "passengerShareMessage" to "Únete"),
            "referrals" to JSONArray().put(o("name" to "Luz", "status" to "qualified")).put("junk")))
        val referral = app.call("getMyReferralSummary").data()
        assertEquals("ABC123", referral.getString("code"))
        assertEquals("", referral.getString("programStatus"))
        assertEquals(500, referral.getInt("passengerRewardCents"))
        assertEquals(1765800000000L, referral.getLong("campaignEndsAt"))
        assertEquals(30, referral.getInt("passengerWindowDays"))
        assertEquals("Únete", referral.getString("shareMessage"))
        assertEquals("[{\"name\":\"Luz\",\"status\":\"qualified\"}]", referral.getJSONArray("referrals").toString())
        app.backend.fail("getMyReferralSummary", "INTERNAL", "boom", null)
        assertEquals("REFERRAL_SUMMARY_FAILED", app.call("getMyReferralSummary").code())
    }

    @Test
    fun placesAndTrustedContactsMapTheirReplies() {
        app.signUp()
        app.backend.reply("getPassengerPlaces", o("places" to JSONArray()
            .put(o("id" to "p1", "kind" to "home", "name" to "Casa", "addressText" to "Av. Larco 345", "location" to o("lat" to -12.1, "lng" to "x")))
            .put("junk").put(o("id" to 2))))
        val places = app.call("getPassengerPlaces").data().getJSONArray("places")
        assertEquals(2, places.length())
        assertEquals("{\"lat\":-12.1}", places.getJSONObject(0).getJSONObject("location").toString())
        assertEquals("{\"id\":\"2\",\"kind\":\"\",\"name\":\"\",\"addressText\":\"\"}", places.getJSONObject(1).toString())
        app.backend.fail("getPassengerPlaces", "INTERNAL", "boom", null)
        assertEquals("PASSENGER_PLACES_FAILED", app.call("getPassengerPlaces").code())

        app.backend.reply("savePassengerPlace", o("placeId" to "p9", "replaced" to true))
        val saved = app.call("savePassengerPlace", o("kind" to "work", "name" to "Oficina", "addressText" to "Jr. Lima 1", "placeId" to " ",
            "location" to o("lat" to -12.05, "lng" to -77.04))).data()
        assertEquals("{\"ok\":true,\"placeId\":\"p9\",\"replaced\":true}", saved.toString())
        assertEquals(o("kind" to "work", "name" to "Oficina", "addressText" to "Jr. Lima 1", "location" to o("lat" to -12.05, "lng" to -77.04)).toString(),
            sentData("savePassengerPlace"))
        app.backend.fail("savePassengerPlace", "INTERNAL", "boom", null)
        assertEquals("PASSENGER_PLACE_SAVE_FAILED", app.call("savePassengerPlace", o("kind" to "work")).code())
        app.backend.reply("deletePassengerPlace", o())
        assertTrue(app.call("deletePassengerPlace", o("placeId" to "p9")).data().getBoolean("ok"))
        assertEquals("{\"placeId\":\"p9\"}", sentData("deletePassengerPlace"))
        app.backend.fail("deletePassengerPlace", "INTERNAL", "boom", null)
        assertEquals("PASSENGER_PLACE_DELETE_FAILED", app.call("deletePassengerPlace", o("placeId" to "p9")).code())

        app.backend.reply("getPassengerTrustedContacts", o("contacts" to JSONArray().put(o("id" to "c1", "name" to "Luz", "phone" to "+51911111111", "updatedAt" to 7)).put(3)))
        assertEquals("[{\"id\":\"c1\",\"name\":\"Luz\",\"phone\":\"+51911111111\",\"updatedAt\":\"7\"}]",
            app.call("getPassengerTrustedContacts").data().getJSONArray("contacts").toString())
        app.backend.fail("getPassengerTrustedContacts", "INTERNAL", "boom", null)
        assertEquals("TRUSTED_CONTACTS_FAILED", app.call("getPassengerTrustedContacts").code())
        app.backend.reply("savePassengerTrustedContact", o("contactId" to "c2"))
        assertEquals("{\"ok\":true,\"contactId\":\"c2\",\"replaced\":false}",
            app.call("savePassengerTrustedContact", o("name" to "Luz", "phone" to "911111111")).data().toString())
        assertEquals(o("name" to "Luz", "phone" to "911111111").toString(), sentData("savePassengerTrustedContact"))
        app.backend.fail("savePassengerTrustedContact", "INTERNAL", "boom", null)
        assertEquals("TRUSTED_CONTACT_SAVE_FAILED", app.call("savePassengerTrustedContact", o("name" to "Luz")).code())
        app.backend.reply("deletePassengerTrustedContact", o())
        assertTrue(app.call("deletePassengerTrustedContact", o("contactId" to "c2")).data().getBoolean("ok"))
        assertEquals("{\"contactId\":\"c2\"}", sentData("deletePassengerTrustedContact"))
        app.backend.fail("deletePassengerTrustedContact", "INTERNAL", "boom", null)
        assertEquals("TRUSTED_CONTACT_DELETE_FAILED", app.call("deletePassengerTrustedContact", o("contactId" to "c2")).code())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickAndUploadPassengerPhotoUploadsASquareJpegFromGalleryOrCamera() {
        val uid = app.signUp()
        val context = RuntimeEnvironment.getApplication()
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("png", "image/png")
            addExtensionMimeTypeMapping("jpg", "image/jpeg")
            addExtensionMimeTypeMapping("gif", "image/gif")
        }
        val activity = shadowOf(app.activity)
        fun picked(name: String, write: (File) -> Unit, resultCode: Int = Activity.RESULT_OK) = callAround("pickAndUploadPassengerPhoto", o("source" to " Gallery ")) {
            val file = File(context.cacheDir, name).also(write)
            val started = activity.nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
            activity.receiveResult(started.intent, resultCode, Intent().setData(FileProvider.getUriForFile(context, "pe.dorravex.pasajero.profile-photos", file)))
        }
        fun image(width: Int, format: Bitmap.CompressFormat) = { file: File ->
            file.outputStream().use { Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888).compress(format, 90, it) }; Unit
        }
        fun stored(reply: JSONObject): File {
            val path = reply.data().getString("path")
            assertTrue(path, Regex("usersPrivate/$uid/profile/\\d+_perfil").matches(path))
            assertEquals("image/jpeg", reply.data().getString("contentType"))
            assertEquals("image/jpeg", File(context.filesDir, "firebase-storage/$path.contentType").readText().trim())
            return File(context.filesDir, "firebase-storage/$path")
        }

        assertEquals("INVALID_PHOTO_SOURCE", app.call("pickAndUploadPassengerPhoto", o("source" to "scanner")).code())
        val fromGallery = BitmapFactory.decodeFile(stored(picked("pick.png", image(300, Bitmap.CompressFormat.PNG))).path)
        assertEquals(200, fromGallery.width)
        assertEquals(200, fromGallery.height)
        assertEquals("INVALID_PHOTO_TYPE", picked("pick.gif", image(300, Bitmap.CompressFormat.PNG)).code())
        assertEquals("PHOTO_TOO_LARGE", picked("big.png", { it.writeBytes(ByteArray(8 * 1024 * 1024 + 1)) }).code())
        assertEquals("PHOTO_SELECTION_CANCELLED", picked("pick.png", image(300, Bitmap.CompressFormat.PNG), Activity.RESULT_CANCELED).code())

        assertEquals("CAMERA_UNAVAILABLE", app.call("pickAndUploadPassengerPhoto", o("source" to "camera")).code())
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Capture" } })
        val shot = callAround("pickAndUploadPassengerPhoto", o("source" to "camera")) {
            val started = activity.nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
            val output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            context.contentResolver.openOutputStream(output)!!.use { Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            activity.receiveResult(started.intent, Activity.RESULT_OK, null)
        }
        assertEquals(120, BitmapFactory.decodeFile(stored(shot).path).height)
        assertTrue(context.cacheDir.listFiles()!!.none { it.name.startsWith("passenger_profile_") })
    }
}
