/*
 * Robolectric tests for the passenger profile jobs sent through the Bridge. For each job,
 * app.backend.reply or fail scripts how the backend callable answers. app.call posts the request
 * and waits for the page's reply, and app.sent records what the job sent to the callable. The
 * assertions compare the reply and the sent payload as exact JSON strings, so key order, defaults,
 * trimming and truncation all count. Most tests call signUp first; check does it only when no user
 * is signed in. callAround is for jobs that need something to happen while they are pending, such
 * as a picker result or a changed backend reply.
 */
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

/** Identity, profile, onboarding, referral, places and trusted-contact jobs through the Bridge. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest : AccountJobsBase() {
    /**
     * The payload of the most recent request to the callable, as a string; "null" when the job
     * sent no data.
     */
    private fun sentData(name: String) = app.sent(name).last().data.toString()

    /** Sends `method` without waiting, runs `during` (picker, camera, a new backend reply), then waits for the answer. */
    private var arounds = 0

    /**
     * Unlike app.call, this returns as soon as the message is posted, so `during` runs while the
     * job is still waiting.
     */
    private fun callAround(method: String, options: JSONObject, during: () -> Unit): JSONObject {
        // A new id per call keeps replies from earlier calls from matching.
        val id = "around${++arounds}"
        app.activity.bridge.postMessage(o("callbackId" to id, "pluginId" to "DorravexNative", "methodName" to method, "options" to options).toString())
        app.idle()
        during()
        // Polls wall time for up to 8 s in 5 ms steps because the reply can arrive after `during`
        // returns.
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
        app.backend.reply("getMyProfile", o(
            "profile" to o("displayName" to "Ana", "email" to "ana@example.pe", "assistanceConsent" to true, "marketingConsent" to "true", "profilePhotoUrl" to "https://img/1"),
            "activeRide" to o("rideId" to "r1", "status" to "assigned"),
            "announcement" to o("id" to "a1", "title" to "T".repeat(100), "text" to "x".repeat(300), "tone" to "alert"),
        ))
        val home = app.call("getPassengerHome").data()
        // The request carries only the passenger mode.
        assertEquals("{\"mode\":\"passenger\"}", sentData("getMyProfile"))
        // The expected string shows the mapping. Missing text fields become "", and
        // marketingConsent given as the string "true" maps to false. The title is cut to 80 chars
        // and the text to 220. The unknown tone "alert" becomes "info", and activeRide is
        // flattened into activeRideId and rideStatus.
        assertEquals("{\"displayName\":\"Ana\",\"email\":\"ana@example.pe\",\"phone\":\"\",\"status\":\"\",\"emergencyContact\":\"\",\"assistanceConsent\":true," +
            "\"marketingConsent\":false,\"profilePhotoUrl\":\"https:\\/\\/img\\/1\",\"activeRideId\":\"r1\",\"rideStatus\":\"assigned\",\"announcement\":" +
            "{\"id\":\"a1\",\"title\":\"${"T".repeat(80)}\",\"text\":\"${"x".repeat(220)}\",\"tone\":\"info\"}}", home.toString())

        // An empty profile and an announcement with a blank title: the reply then has no
        // announcement, activeRideId or profilePhotoUrl.
        app.backend.reply("getMyProfile", o("profile" to o(), "announcement" to o("id" to "a2", "title" to " ")))
        val plain = app.call("getPassengerHome").data()
        assertFalse(plain.has("announcement") || plain.has("activeRideId") || plain.has("profilePhotoUrl"))
        // A reply with no profile object rejects with PASSENGER_PROFILE_MISSING even when it has a
        // ride.
        app.backend.reply("getMyProfile", o("activeRide" to o("rideId" to "r1")))
        assertEquals("PASSENGER_PROFILE_MISSING", app.call("getPassengerHome").code())
    }

    @Test
    fun getPassengerHomeRetriesOnceAfterPermissionDenied() {
        app.signUp()
        // PERMISSION_DENIED leads to exactly one retry, so the first call makes two requests.
        app.backend.fail("getMyProfile", "PERMISSION_DENIED", "no role", null)
        assertEquals("PASSENGER_PROFILE_UNAVAILABLE", app.call("getPassengerHome").code())
        assertEquals(2, app.sent("getMyProfile").size)
        // `during` waits up to about 8 s (1600 × 5 ms) until this call's first request is
        // recorded. Only then does it switch the reply to success, so the retry is what succeeds.
        val retried = callAround("getPassengerHome", o()) {
            repeat(1600) { if (app.sent("getMyProfile").size < 3) Thread.sleep(5) }
            app.backend.reply("getMyProfile", o("profile" to o("displayName" to "Ana")))
        }
        assertEquals("Ana", retried.data().getString("displayName"))
        // Count is 4: two from the first call plus the denied attempt and its retry.
        assertEquals(4, app.sent("getMyProfile").size)
        failsAs("getMyProfile", "getPassengerHome", "PASSENGER_PROFILE_UNAVAILABLE")
        // The failure scripted by failsAs makes one request and no retry.
        assertEquals(5, app.sent("getMyProfile").size)
    }

    @Test
    fun getPassengerAccountStateMapsTheStateOrTheEndedSession() {
        app.signUp()
        app.backend.reply("getPassengerAccountState", o("exists" to true, "status" to "active", "canUsePassengerApp" to true, "statusUpdatedAtMillis" to 5))
        // Fields missing from the reply are filled with "" or false, in a fixed key order.
        assertEquals("{\"exists\":true,\"status\":\"active\",\"statusReason\":\"\",\"canUsePassengerApp\":true,\"canCompleteRegistration\":false,\"returning\":false," +
            "\"identityRequired\":false,\"displayName\":\"\",\"assistanceConsent\":false,\"assistanceChoiceRecorded\":false,\"marketingConsent\":false," +
            "\"statusUpdatedAtMillis\":5}", app.call("getPassengerAccountState").data().toString())
        // An empty reply maps to status not_registered.
        app.backend.reply("getPassengerAccountState", o())
        assertEquals("not_registered", app.call("getPassengerAccountState").data().getString("status"))
        // A reply that is not an object is rejected as invalid.
        app.backend.reply("getPassengerAccountState", "x")
        assertEquals("PASSENGER_ACCOUNT_STATE_INVALID", app.call("getPassengerAccountState").code())
        // UNAUTHENTICATED passes through as the code instead of being mapped to the generic
        // unavailable error.
        app.backend.fail("getPassengerAccountState", "UNAUTHENTICATED", "expired", null)
        assertEquals("UNAUTHENTICATED", app.call("getPassengerAccountState").code())
        failsAs("getPassengerAccountState", "getPassengerAccountState", "PASSENGER_ACCOUNT_STATE_UNAVAILABLE")
    }

    @Test
    fun identityJobsCheckInputAndMapTheReply() {
        app.signUp()
        // Only flat values are kept: the array, including its null, survives, but the nested
        // object is dropped.
        app.backend.reply("getPassengerIdentity", o("status" to "verified", "names" to JSONArray().put("Ana").put(JSONObject.NULL), "nested" to o("x" to 1)))
        val identity = app.call("getPassengerIdentity").data()
        assertEquals("verified", identity.getString("status"))
        assertEquals("[\"Ana\",null]", identity.getJSONArray("names").toString())
        assertFalse(identity.has("nested"))

        app.backend.reply("confirmPassengerIdentity", o("ok" to true))
        // The name is trimmed, then cut to 80 chars.
        assertTrue(app.call("confirmPassengerIdentity", o("displayName" to "  " + "N".repeat(100))).data().getBoolean("ok"))
        assertEquals("{\"displayName\":\"${"N".repeat(80)}\"}", sentData("confirmPassengerIdentity"))
        // A blank name is left out of the payload entirely, so it sends {}.
        app.call("confirmPassengerIdentity", o("displayName" to " "))
        assertEquals("{}", sentData("confirmPassengerIdentity"))

        // A 7-digit document number is rejected before anything is sent.
        assertEquals("INVALID_IDENTITY", app.call("verifyPassengerIdentity", o("documentNumber" to "1234567", "firstSurname" to "Quispe")).code())
        assertEquals("INVALID_IDENTITY", app.call("verifyPassengerIdentity", o("documentNumber" to "12345678", "firstSurname" to " Q ")).code())
        app.backend.fail("verifyPassengerIdentity", "NOT_FOUND", "no match", null)
        // Dots are stripped from the number, the surname is trimmed and documentType DNI is added.
        // A backend error becomes IDENTITY_FAILED with a fixed message, and the server's text is
        // not shown.
        val failed = app.call("verifyPassengerIdentity", o("documentNumber" to "12.345.678", "firstSurname" to " Quispe "))
        assertEquals("IDENTITY_FAILED", failed.code())
        assertEquals("No pudimos confirmar tu identidad. Inténtalo otra vez.", failed.msg())
        assertEquals(o("documentType" to "DNI", "documentNumber" to "12345678", "firstSurname" to "Quispe").toString(), sentData("verifyPassengerIdentity"))
    }

    @Test
    fun registerPassengerProfileChecksThePhotoFolderAndReferralCode() {
        val uid = app.signUp()
        // The photo must sit under this user's own private profile folder.
        val photo = "usersPrivate/$uid/profile/1_perfil"
        // Each case is rejected before sending: another user's folder, a five-character referral
        // code, and a one-letter name.
        for (bad in listOf(
            o("displayName" to "Ana", "profilePhotoPath" to "usersPrivate/otro/profile/1_perfil"),
            o("displayName" to "Ana", "profilePhotoPath" to photo, "referralCode" to "ABC12"),
            o("displayName" to "A", "profilePhotoPath" to photo),
        )) assertEquals("INVALID_PASSENGER_REGISTRATION", app.call("registerPassengerProfile", bad).code())
        assertTrue(app.sent("registerPassenger").isEmpty())

        app.backend.reply("registerPassenger", o())
        // The name is trimmed and the referral code trimmed and upper-cased. The page's
        // legalVersion "v2" is replaced by a fixed value.
        val done = app.call("registerPassengerProfile", o("displayName" to " Ana ", "profilePhotoPath" to photo, "referralCode" to " abc123 ",
            "legalVersion" to "v2", "assistanceConsent" to true, "adultConfirmed" to true)).data()
        assertTrue(done.getBoolean("ok"))
        assertEquals("active", done.getString("status"))
        val sent = JSONObject(sentData("registerPassenger"))
        assertEquals("Ana", sent.getString("displayName"))
        assertEquals("ABC123", sent.getString("referralCode"))
        assertEquals("2026-12-15", sent.getString("legalVersion"))
        // Consents not supplied are sent as false, while userAcceptTerms is always true here.
        assertFalse(sent.getBoolean("referralTermsAccepted") || sent.getBoolean("marketingConsent"))
        assertTrue(sent.getBoolean("assistanceConsent") && sent.getBoolean("adultConfirmed") && sent.getBoolean("userAcceptTerms"))

        // For ALREADY_EXISTS the server's message reaches the page.
        app.backend.fail("registerPassenger", "ALREADY_EXISTS", "Ese código ya fue usado.", null)
        val taken = app.call("registerPassengerProfile", o("displayName" to "Ana", "profilePhotoPath" to photo))
        assertEquals("PASSENGER_REGISTRATION_FAILED", taken.code())
        assertEquals("Ese código ya fue usado.", taken.msg())
        // For INTERNAL the server's message is replaced by a generic one.
        app.backend.fail("registerPassenger", "INTERNAL", "stack trace", null)
        assertEquals("No fue posible completar el registro.", app.call("registerPassengerProfile", o("displayName" to "Ana", "profilePhotoPath" to photo)).msg())
    }

    /** One job: the callable answers `reply`; the page gets `result`, the backend got `sent`; a failing callable rejects `code`. */
    private class Job(val method: String, val options: JSONObject, val reply: Any, val result: String, val sent: String, val code: String, val callable: String = method)

    /**
     * Signs up only when nobody is signed in, so several check calls in one test share the
     * account. Each job runs its success path and then a failure through failsAs.
     */
    private fun check(vararg jobs: Job) {
        if (auth().currentUser == null) app.signUp()
        for (job in jobs) {
            app.backend.reply(job.callable, job.reply)
            assertEquals(job.method, job.result, app.call(job.method, job.options).data().toString())
            assertEquals(job.method, job.sent, sentData(job.callable))
            failsAs(job.callable, job.method, job.code, job.options)
        }
    }

    @Test
    fun profilePreferencesAndConsentSendWhatTheUserChose() {
        val consent = o("contactConsent" to true, "contactConsentVersion" to "2026-01-01", "contactConsentAcceptedAtMillis" to 1765800000000L, "contactConsentSource" to "onboarding")
        check(
            Job("updatePassengerProfile", o("displayName" to "Ana", "emergencyContact" to " 999 ", "profilePhotoPath" to " "), o(),
                "{\"ok\":true,\"mode\":\"passenger\"}", "{\"mode\":\"passenger\",\"displayName\":\"Ana\",\"emergencyContact\":\"999\"}",
                "PASSENGER_PROFILE_UPDATE_FAILED", "updateMyProfile"),
            Job("updateCommunicationPreferences", o("marketingConsent" to true), o("ok" to false), "{\"ok\":true}",
                "{\"flow\":\"passenger\",\"assistanceConsent\":false,\"marketingConsent\":true}", "COMMUNICATION_PREFERENCES_FAILED"),
            Job("recordContactConsent", consent, o(), "{\"ok\":true}", "{\"flow\":\"passenger\"," + consent.toString().drop(1), "CONTACT_CONSENT_FAILED"),
        )
        // A one-letter display name is rejected locally.
        assertEquals("INVALID_PASSENGER_PROFILE", app.call("updatePassengerProfile", o("displayName" to "A")).code())
    }

    @Test
    fun setAppLanguageStoresItSetsAuthLanguageAndReRegistersPush() {
        val context = RuntimeEnvironment.getApplication()
        app.signUp()
        // This stored installation id is what the push registration sends as installationId.
        context.getSharedPreferences("dorravex_push", 0).edit().putString("installation_id", "inst-1").commit()
        app.backend.reply("registerPushToken", o("ok" to true))
        assertEquals("en", app.call("setAppLanguage", o("lang" to "en")).data().getString("lang"))
        assertEquals("en", context.getSharedPreferences("dorravex_app_language", 0).getString("lang", null))
        // With the backend email callable failing, resend falls back to the auth email, which
        // carries the chosen language.
        app.backend.fail("sendPassengerEmailVerification", "INTERNAL", "boom", null)
        app.call("resendEmailVerification")
        assertEquals(listOf("verifyEmail:en:ana@example.pe"), auth().sentEmails)
        app.call("setAppLanguage", o("lang" to "en"))
        // An unsupported language falls back to es.
        assertEquals("es", app.call("setAppLanguage", o("lang" to "fr")).data().getString("lang"))
        // Push re-registration runs asynchronously: wait up to 5 s for two, then 100 ms more so a
        // stray third would show.
        val deadline = System.currentTimeMillis() + 5_000
        while (app.sent("registerPushToken").size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(5)
        Thread.sleep(100)
        val pushes = app.sent("registerPushToken").map { JSONObject(it.data.toString()) }
        // Exactly two registrations, en then es, so setting en a second time did not register
        // again.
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
        // The non-numeric zoom "far" is replaced by 15.75, and schemaVersion 1 is added.
        assertEquals(15.75, config.getDouble("passengerMapDefaultZoom"), 0.0)
        assertEquals(1, config.getInt("schemaVersion"))
        // The WhatsApp URL is not built from the supportPhone in the reply.
        assertEquals("https://wa.me/51900000000", config.getString("supportWhatsAppUrl"))
        failsAs("getOnboardingRuntimeConfig", "getOnboardingRuntimeConfig", "ONBOARDING_CONFIG_FAILED")

        app.backend.reply("reportOnboardingEvent", o())
        // The blank errorCode is dropped, and client version, platform and source fields are added
        // to what is sent.
        assertTrue(app.call("reportOnboardingEvent", o("eventId" to "e1", "seq" to 3, "clientAt" to 1765800000000L, "stage" to "phone",
            "outcome" to "ok", "errorCode" to " ", "marketingConsent" to false)).data().getBoolean("ok"))
        assertEquals("{\"flow\":\"passenger\",\"eventId\":\"e1\",\"seq\":3,\"clientAt\":1765800000000,\"stage\":\"phone\",\"outcome\":\"ok\",\"clientVersionCode\":78," +
            "\"clientVersionName\":\"0.13.28-field\",\"appVersion\":\"0.13.28-field\",\"platform\":\"android\",\"source\":\"native_passenger\",\"marketingConsent\":false}",
            sentData("reportOnboardingEvent"))
        // The server's message is replaced by a fixed one.
        app.backend.fail("reportOnboardingEvent", "INVALID_ARGUMENT", "Mensaje del servidor", null)
        val eventFailed = app.call("reportOnboardingEvent")
        assertEquals("ONBOARDING_EVENT_FAILED", eventFailed.code())
        assertEquals("No pudimos guardar el avance.", eventFailed.msg())

        // The referral summary flattens the campaign into top-level fields. It defaults
        // programStatus to "" and drops non-object referrals.
        check(
            Job("reportOnboardingHelpRequest", o("channel" to "whatsapp", "step" to "phone"), o(), "{\"ok\":true}",
                "{\"flow\":\"passenger\",\"channel\":\"whatsapp\",\"step\":\"phone\"}", "ONBOARDING_HELP_FAILED"),
            Job("getMyReferralSummary", o(), o("code" to "ABC123", "sharingEnabled" to true, "campaign" to o("passengerRewardCents" to 500,
                "endsAt" to 1765800000000L, "passengerQualificationWindowDays" to 30, "passengerShareMessage" to "Únete"),
                "referrals" to JSONArray().put(o("name" to "Luz", "status" to "qualified")).put("junk")),
                "{\"code\":\"ABC123\",\"programStatus\":\"\",\"sharingEnabled\":true,\"passengerRewardCents\":500,\"campaignEndsAt\":1765800000000," +
                    "\"passengerWindowDays\":30,\"shareMessage\":\"Únete\",\"referrals\":[{\"name\":\"Luz\",\"status\":\"qualified\"}]}",
                "null", "REFERRAL_SUMMARY_FAILED"),
        )
    }

    @Test
    fun placesAndTrustedContactsMapTheirReplies() = check(
        Job("getPassengerPlaces", o(), o("places" to JSONArray().put("junk").put(o("id" to 2))
            .put(o("id" to "p1", "kind" to "home", "name" to "Casa", "addressText" to "Av. Larco", "location" to o("lat" to -12.1, "lng" to "x")))),
            "{\"places\":[{\"id\":\"2\",\"kind\":\"\",\"name\":\"\",\"addressText\":\"\"}," +
                "{\"id\":\"p1\",\"kind\":\"home\",\"name\":\"Casa\",\"addressText\":\"Av. Larco\",\"location\":{\"lat\":-12.1}}]}",
            "null", "PASSENGER_PLACES_FAILED"),
        Job("savePassengerPlace", o("kind" to "work", "name" to "Casa", "addressText" to "Jr. Lima", "placeId" to " ", "location" to o("lat" to -12.05, "lng" to -77.04)),
            o("placeId" to "p9", "replaced" to true), "{\"ok\":true,\"placeId\":\"p9\",\"replaced\":true}",
            "{\"kind\":\"work\",\"name\":\"Casa\",\"addressText\":\"Jr. Lima\",\"location\":{\"lat\":-12.05,\"lng\":-77.04}}", "PASSENGER_PLACE_SAVE_FAILED"),
        Job("deletePassengerPlace", o("placeId" to "p9"), o(), "{\"ok\":true}", "{\"placeId\":\"p9\"}", "PASSENGER_PLACE_DELETE_FAILED"),
        Job("getPassengerTrustedContacts", o(), o("contacts" to JSONArray().put(o("id" to "c1", "name" to "Luz", "phone" to "+51911", "updatedAt" to 7)).put(3)),
            "{\"contacts\":[{\"id\":\"c1\",\"name\":\"Luz\",\"phone\":\"+51911\",\"updatedAt\":\"7\"}]}", "null", "TRUSTED_CONTACTS_FAILED"),
        Job("savePassengerTrustedContact", o("name" to "Luz", "phone" to "911"), o("contactId" to "c2"),
            "{\"ok\":true,\"contactId\":\"c2\",\"replaced\":false}", "{\"name\":\"Luz\",\"phone\":\"911\"}", "TRUSTED_CONTACT_SAVE_FAILED"),
        Job("deletePassengerTrustedContact", o("contactId" to "c2"), o(), "{\"ok\":true}", "{\"contactId\":\"c2\"}", "TRUSTED_CONTACT_DELETE_FAILED"),
    )

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickAndUploadPassengerPhotoUploadsASquareJpegFromGalleryOrCamera() {
        val uid = app.signUp()
        val context = RuntimeEnvironment.getApplication()
        // These mappings let the job resolve a MIME type from the file extension in the test
        // environment.
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("png", "image/png")
            addExtensionMimeTypeMapping("jpg", "image/jpeg")
            addExtensionMimeTypeMapping("gif", "image/gif")
        }
        val activity = shadowOf(app.activity)
        // The source " Gallery " is trimmed and matched case-insensitively, opening the image
        // picker. The picker answers with a FileProvider Uri for the file written in the cache.
        fun picked(name: String, write: (File) -> Unit, resultCode: Int = Activity.RESULT_OK) = callAround("pickAndUploadPassengerPhoto", o("source" to " Gallery ")) {
            val file = File(context.cacheDir, name).also(write)
            val started = activity.nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
            activity.receiveResult(started.intent, resultCode, Intent().setData(FileProvider.getUriForFile(context, "pe.dorravex.pasajero.profile-photos", file)))
        }
        // Writes a width × 200 image in the given format.
        fun image(width: Int, format: Bitmap.CompressFormat) = { file: File ->
            file.outputStream().use { Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888).compress(format, 90, it) }; Unit
        }
        // The upload lands under this user's profile folder with a numeric prefix, and its content
        // type is stored beside it in a .contentType file.
        fun stored(reply: JSONObject): File {
            val path = reply.data().getString("path")
            assertTrue(path, Regex("usersPrivate/$uid/profile/\\d+_perfil").matches(path))
            assertEquals("image/jpeg", reply.data().getString("contentType"))
            assertEquals("image/jpeg", File(context.filesDir, "firebase-storage/$path.contentType").readText().trim())
            return File(context.filesDir, "firebase-storage/$path")
        }

        assertEquals("INVALID_PHOTO_SOURCE", app.call("pickAndUploadPassengerPhoto", o("source" to "scanner")).code())
        // A 300 × 200 PNG is stored as a 200 × 200 JPEG, cropped square to the shorter side.
        val fromGallery = BitmapFactory.decodeFile(stored(picked("pick.png", image(300, Bitmap.CompressFormat.PNG))).path)
        assertEquals(200, fromGallery.width)
        assertEquals(200, fromGallery.height)
        // Rejected by its .gif name even though the bytes are PNG.
        assertEquals("INVALID_PHOTO_TYPE", picked("pick.gif", image(300, Bitmap.CompressFormat.PNG)).code())
        // One byte over 8 MiB is too large.
        assertEquals("PHOTO_TOO_LARGE", picked("big.png", { it.writeBytes(ByteArray(8 * 1024 * 1024 + 1)) }).code())
        assertEquals("PHOTO_SELECTION_CANCELLED", picked("pick.png", image(300, Bitmap.CompressFormat.PNG), Activity.RESULT_CANCELED).code())

        // With no activity able to capture images, the camera source fails at once.
        assertEquals("CAMERA_UNAVAILABLE", app.call("pickAndUploadPassengerPhoto", o("source" to "camera")).code())
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "camera.app.Capture" } })
        val shot = callAround("pickAndUploadPassengerPhoto", o("source" to "camera")) {
            val started = activity.nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
            // The camera result is written to the Uri the job passed in EXTRA_OUTPUT; the result
            // intent itself carries no data.
            val output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            context.contentResolver.openOutputStream(output)!!.use { Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            activity.receiveResult(started.intent, Activity.RESULT_OK, null)
        }
        // A 120 × 200 shot becomes 120 square.
        assertEquals(120, BitmapFactory.decodeFile(stored(shot).path).height)
        // Temporary passenger_profile_ files are removed from the cache after the upload.
        assertTrue(context.cacheDir.listFiles()!!.none { it.name.startsWith("passenger_profile_") })
    }
}
