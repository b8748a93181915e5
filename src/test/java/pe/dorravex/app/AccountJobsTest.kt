/*
 * Drives the app's account methods through the Bridge and checks three things: their JSON replies,
 * the callable requests recorded in the backend, and the Firebase Auth state they leave behind.
 * AccountJobsBase gives each test a fresh AppHarness, started before the test and stopped after
 * it. It also clears the system properties that steer sign-in, and offers helpers that build
 * options and read error codes, messages and data. HiddenSettingResources and its two subclasses
 * are Robolectric shadows that make one named resource look absent. A test that installs one of
 * them therefore runs as an installation without that Firebase setting.
 */
package pe.dorravex.app

import app.passenger.support.PushTokenRegistrar
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.content.res.Resources
import org.junit.Before
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Resources without the Firebase setting [hidden], as an installation that lacks it. */
abstract class HiddenSettingResources(private val hidden: String) : ShadowResources() {
    /**
     * Robolectric fills this with the Resources instance that the shadow replaces.
     */
    @RealObject
    private lateinit var resources: Resources

    /**
     * Resources.getIdentifier returns 0 for an unknown name, so answering 0 makes the setting look
     * missing; the match is on the name alone, whatever defType or defPackage. Other names go to
     * the real method through the reflector, because calling resources.getIdentifier would land
     * back in this shadow.
     */
    fun identifier(name: String, defType: String?, defPackage: String?): Int =
        if (name == hidden) 0 else reflector(Direct::class.java, resources).getIdentifier(name, defType, defPackage)

    @ForType(Resources::class)
    interface Direct {
        @org.robolectric.util.reflector.Direct
        fun getIdentifier(name: String, defType: String?, defPackage: String?): Int
    }
}

@Implements(Resources::class)
class NoWebClientIdResources : HiddenSettingResources("default_web_client_id") {
    @Implementation
    fun getIdentifier(name: String, defType: String?, defPackage: String?) = identifier(name, defType, defPackage)
}

@Implements(Resources::class)
class NoFirebaseResources : HiddenSettingResources("google_app_id") {
    @Implementation
    fun getIdentifier(name: String, defType: String?, defPackage: String?) = identifier(name, defType, defPackage)
}

/** Host, settings and reply helpers shared by the account and profile job tests. */
abstract class AccountJobsBase {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own harness and
     * backend.
     */
    protected val app = AppHarness()
    /**
     * System properties are JVM-wide. Listing them here lets stop clear them, so a setting made in
     * one test never reaches the next.
     */
    private val props = listOf("dorravex.auth.offline", "dorravex.auth.testPhoneNumbers", "dorravex.credentials.googleAccount")

    @Before
    fun start() {
        app.start()
    }

    @After
    fun stop() {
        // @After runs even when a test fails, so these properties are cleared even if the test
        // stopped before it could clear them itself.
        props.forEach { System.clearProperty(it) }
        app.stop()
    }

    /**
     * Builds options and backend replies from pairs; for example, o("ok" to true) gives
     * {"ok":true}.
     */
    protected fun o(vararg p: Pair<String, Any?>): JSONObject = JSONObject().apply { p.forEach { put(it.first, it.second) } }
    /**
     * getJSONObject throws on a reply without an error object, so calling code() on a success
     * fails the test. optString gives an empty string when the code is missing.
     */
    protected fun JSONObject.code(): String = getJSONObject("error").optString("code")
    protected fun JSONObject.msg(): String = getJSONObject("error").optString("message")
    /**
     * A failed reply becomes an AssertionError that carries the whole reply, so the test output
     * shows the error code and message.
     */
    protected fun JSONObject.data(): JSONObject = if (getBoolean("success")) getJSONObject("data") else throw AssertionError(toString())
    /** The callable fails with INTERNAL: `method` rejects with `code`. */
    protected fun failsAs(callable: String, method: String, code: String, options: JSONObject = o()) {
        // The method name doubles as the assertion message, so a failing assertion names the
        // method that broke.
        app.backend.fail(callable, "INTERNAL", "boom", null)
        assertEquals(method, code, app.call(method, options).code())
    }
    protected fun ana() = o("email" to "ana@example.pe", "password" to "secreto123")
    protected fun auth(): FirebaseAuth = FirebaseAuth.getInstance()
    protected fun AppHarness.sent(name: String) = backend.requests().filter { it.name == name }
    /**
     * createUserWithEmailAndPassword completes asynchronously. idle runs the main looper so the
     * new user is signed in before its uid is read. The user stays signed in, so tests that need a
     * signed-out start call signOut after this.
     */
    protected fun AppHarness.signUp(email: String = "ana@example.pe", password: String = "secreto123"): String {
        auth().createUserWithEmailAndPassword(email, password)
        idle()
        return auth().currentUser!!.uid
    }
}

/** Auth and account jobs through the Bridge. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AccountJobsBase() {
    @Test
    fun createPassengerAccountChecksInputSendsVerificationAndRejectsDuplicates() {
        // The first email has no @ and the second password has seven characters. Both are refused
        // before any account exists, as the null user below shows.
        assertEquals("INVALID_ACCOUNT_INPUT", app.call("createPassengerAccount", o("email" to "ana.example.pe", "password" to "secreto123")).code())
        assertEquals("INVALID_ACCOUNT_INPUT", app.call("createPassengerAccount", o("email" to "ana@example.pe", "password" to "corta12")).code())
        assertNull(auth().currentUser)
        app.backend.reply("sendPassengerEmailVerification", o("ok" to true))
        // Padding spaces are trimmed from the email, so the status reports the bare address.
        val status = app.call("createPassengerAccount", o("email" to " ana@example.pe ", "password" to "secreto123")).data()
        assertTrue(status.getBoolean("authenticated"))
        assertEquals("ana@example.pe", status.getString("email"))
        assertFalse(status.getBoolean("emailVerified"))
        // The verification mail goes through the callable with the new user's ID token. Auth's own
        // mail stays unused when the callable succeeds.
        assertNotNull(app.sent("sendPassengerEmailVerification").single().token)
        assertTrue(auth().sentEmails.isEmpty())
        auth().signOut()
        // Once signed out, the same address with another password is refused as a duplicate.
        assertEquals("ACCOUNT_ALREADY_EXISTS", app.call("createPassengerAccount", o("email" to "ana@example.pe", "password" to "otraClave9")).code())
    }

    @Test
    fun verificationMailFallsBackToAuthUnlessRateLimited() {
        // INTERNAL from the callable makes account creation fall back to Auth's own mail, recorded
        // as verifyEmail::address.
        app.backend.fail("sendPassengerEmailVerification", "INTERNAL", "boom", null)
        assertTrue(app.call("createPassengerAccount", ana()).data().getBoolean("authenticated"))
        assertEquals(listOf("verifyEmail::ana@example.pe"), auth().sentEmails)
        // RESOURCE_EXHAUSTED is final. The backend's message reaches the page unchanged and no
        // Auth mail follows, so the count stays at one.
        app.backend.fail("sendPassengerEmailVerification", "RESOURCE_EXHAUSTED", "Espera un minuto.", null)
        val limited = app.call("resendEmailVerification")
        assertEquals("EMAIL_VERIFICATION_FAILED", limited.code())
        assertEquals("Espera un minuto.", limited.msg())
        assertEquals(1, auth().sentEmails.size)
        app.backend.reply("sendPassengerEmailVerification", o("ok" to true))
        assertTrue(app.call("resendEmailVerification").data().getBoolean("ok"))
        auth().signOut()
        // Resending needs a signed-in user.
        assertEquals("UNAUTHENTICATED", app.call("resendEmailVerification").code())
    }

    @Test
    fun signInWithEmailResolvesStatusOrTellsWhy() {
        val uid = app.signUp()
        auth().signOut()
        // A blank password is an input error, while a wrong password reaches Auth and fails as
        // AUTH_SIGN_IN_FAILED.
        assertEquals("INVALID_CREDENTIAL_INPUT", app.call("signInWithEmail", o("email" to "ana@example.pe", "password" to "   ")).code())
        assertEquals("AUTH_SIGN_IN_FAILED", app.call("signInWithEmail", o("email" to "ana@example.pe", "password" to "otraClave9")).code())
        // This property makes sign-in fail as a network error, which the reply marks with
        // data.network true. It is cleared right after so the next sign-in can succeed.
        System.setProperty("dorravex.auth.offline", "true")
        val offline = app.call("signInWithEmail", ana())
        assertEquals("AUTH_NETWORK", offline.code())
        assertTrue(offline.getJSONObject("error").getJSONObject("data").getBoolean("network"))
        System.clearProperty("dorravex.auth.offline")
        val status = app.call("signInWithEmail", ana()).data()
        assertEquals(uid, status.getString("uid"))
        // The status that sign-in resolves with is the same JSON that getFirebaseStatus returns
        // afterwards.
        assertEquals(status.toString(), app.call("getFirebaseStatus").data().toString())
        assertTrue(status.getBoolean("configured") && status.getBoolean("authenticated"))
    }

    @Test
    fun signInRegistersThisDeviceForPushThenResolvesTheStatus() {
        app.signUp()
        auth().signOut()
        app.backend.reply("registerPushToken", o("ok" to true))
        val status = app.call("signInWithEmail", ana()).data()
        val request = app.sent("registerPushToken").single()
        // The registration carries the installation id that PushTokenRegistrar reports for this
        // app.
        assertEquals(PushTokenRegistrar.getInstallationId(RuntimeEnvironment.getApplication()), (request.data as JSONObject).getString("installationId"))
        assertEquals(auth().currentUser!!.uid, status.getString("uid"))
        // A failing registration still completes the sign-in.
        app.signUp("beto@example.pe")
        auth().signOut()
        // A failed registration still lets sign-in resolve. The count of two shows that each
        // sign-in sends its own registration.
        app.backend.fail("registerPushToken", "INTERNAL", "boom", null)
        assertTrue(app.call("signInWithEmail", o("email" to "beto@example.pe", "password" to "secreto123")).data().getBoolean("authenticated"))
        assertEquals(2, app.sent("registerPushToken").size)
    }

    @Test
    fun signInWithGoogleSignsInOrKeepsTheCredentialForTheEmailAccount() {
        // Without an account set by the property, Google sign-in fails.
        assertFalse(app.call("signInWithGoogle").getBoolean("success"))
        System.setProperty("dorravex.credentials.googleAccount", "luz@example.pe")
        val google = app.call("signInWithGoogle").data()
        assertEquals("luz@example.pe", google.getString("email"))
        assertTrue(google.getBoolean("emailVerified"))
        auth().signOut()

        // Once an email/password account holds the address, Google sign-in for it is refused and
        // leaves no user signed in.
        val uid = app.signUp()
        auth().signOut()
        System.setProperty("dorravex.credentials.googleAccount", "ana@example.pe")
        assertEquals("GOOGLE_ACCOUNT_EXISTS", app.call("signInWithGoogle").code())
        assertNull(auth().currentUser)
        app.signUp("beto@example.pe")
        auth().signOut()
        // Signing in as a different email account does not lift the refusal.
        app.call("signInWithEmail", o("email" to "beto@example.pe", "password" to "secreto123"))
        auth().signOut()
        assertEquals("GOOGLE_ACCOUNT_EXISTS", app.call("signInWithGoogle").code())
        // After the matching account signs in by email, Google sign-in resolves to that same uid.
        assertEquals(uid, app.call("signInWithEmail", ana()).data().getString("uid"))
        auth().signOut()
        assertEquals(uid, app.call("signInWithGoogle").data().getString("uid"))
    }

    @Test
    fun signOutUnregistersPushStopsListenersAndSignsOut() {
        val context = RuntimeEnvironment.getApplication()
        app.signUp()
        // commit writes synchronously, so the id is stored before signOut reads it.
        // PushTokenRegistrar reads this key, as the null and inst-2 checks show.
        context.getSharedPreferences("dorravex_push", 0).edit().putString("installation_id", "inst-1").commit()
        app.listen("activeRideChanged")
        assertTrue(app.call("startActiveRideListener", o("rideId" to "r1")).data().getBoolean("listening"))
        app.backend.reply("unregisterPushToken", o("ok" to true))
        // The unregister request carries the installation id, the platform and the user's token,
        // so it is sent before Auth signs out. Success then clears the stored id.
        assertTrue(app.call("signOut").getBoolean("success"))
        val request = app.sent("unregisterPushToken").single()
        assertEquals("{\"installationId\":\"inst-1\",\"platform\":\"android\"}", request.data.toString())
        assertNotNull(request.token)
        assertNull(auth().currentUser)
        assertNull(PushTokenRegistrar.getInstallationId(context))
        // Counts activeRideChanged events waiting for the page. pending idles first, so any event
        // caused by the write below has already arrived.
        val events = { app.pending().count { it.optString("eventName") == "activeRideChanged" } }
        val before = events()
        // A ride write after sign-out must add no event, which shows that signOut stopped the ride
        // listener.
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("rides").document("r1")
            .set(mapOf("status" to "assigned", "passengerUid" to "x"))
        assertEquals(before, events())

        app.signUp("beto@example.pe")
        context.getSharedPreferences("dorravex_push", 0).edit().putString("installation_id", "inst-2").commit()
        // With UNAVAILABLE from unregister, sign-out still completes but the installation id stays
        // stored.
        app.backend.fail("unregisterPushToken", "UNAVAILABLE", "down", null)
        assertTrue(app.call("signOut").getBoolean("success"))
        assertNull(auth().currentUser)
        assertEquals("inst-2", PushTokenRegistrar.getInstallationId(context))
    }

    @Test
    fun sendPasswordResetUsesTheCallableThenAuthExceptOnFinalErrors() {
        // An address without @ is refused before any request.
        assertEquals("INVALID_EMAIL", app.call("sendPasswordReset", o("email" to "ana")).code())
        app.backend.reply("requestPasswordReset", o("ok" to true))
        assertTrue(app.call("sendPasswordReset", o("email" to " ana@example.pe ")).data().getBoolean("ok"))
        // The callable gets the trimmed address, and Auth sends no mail when the callable
        // succeeds.
        assertEquals("{\"email\":\"ana@example.pe\"}", app.sent("requestPasswordReset").single().data.toString())
        assertTrue(auth().sentEmails.isEmpty())

        app.signUp()
        auth().signOut()
        // On INTERNAL the reset falls back to Auth, which mails the existing account and fails for
        // an unknown address.
        app.backend.fail("requestPasswordReset", "INTERNAL", "boom", null)
        assertTrue(app.call("sendPasswordReset", o("email" to "ana@example.pe")).data().getBoolean("ok"))
        assertEquals(listOf("passwordReset::ana@example.pe"), auth().sentEmails)
        assertEquals("PASSWORD_RESET_FAILED", app.call("sendPasswordReset", o("email" to "nadie@example.pe")).code())
        // INVALID_ARGUMENT and RESOURCE_EXHAUSTED are final. The backend message is passed on, and
        // data.functionsCode holds the status in lower case with hyphens, e.g. resource-exhausted.
        // No Auth mail follows, which leaves one mail in all.
        for (status in listOf("INVALID_ARGUMENT", "RESOURCE_EXHAUSTED")) {
            app.backend.fail("requestPasswordReset", status, "Correo no admitido.", null)
            val rejected = app.call("sendPasswordReset", o("email" to "ana@example.pe"))
            assertEquals("PASSWORD_RESET_FAILED", rejected.code())
            assertEquals("Correo no admitido.", rejected.msg())
            assertEquals(status.lowercase().replace('_', '-'), rejected.getJSONObject("error").getJSONObject("data").getString("functionsCode"))
        }
        assertEquals(1, auth().sentEmails.size)
    }

    @Test
    fun refreshFirebaseUserReloadsTheUser() {
        assertEquals("FIREBASE_NO_SESSION", app.call("refreshFirebaseUser").code())
        app.signUp()
        // The account is now verified, but the session's user keeps its cached flag until
        // refreshFirebaseUser reloads it.
        auth().markEmailVerified("ana@example.pe")
        assertFalse(app.call("getFirebaseStatus").data().getBoolean("emailVerified"))
        assertTrue(app.call("refreshFirebaseUser").data().getBoolean("emailVerified"))
    }

    @Test
    fun discardUnverifiedAccountDiscardsRemotelyOrDeletesOnTheDevice() {
        // With no user the method resolves as signed out and sends nothing, or the single() below
        // would fail.
        assertFalse(app.call("discardUnverifiedAccount").data().getBoolean("authenticated"))
        app.signUp()
        app.backend.reply("discardMyIncompleteAccount", o("ok" to true))
        assertFalse(app.call("discardUnverifiedAccount").data().getBoolean("authenticated"))
        // The callable gets an empty object, and the session ends.
        assertEquals("{}", app.sent("discardMyIncompleteAccount").single().data.toString())

        app.signUp("beto@example.pe")
        // When the callable fails, the account is deleted on the device, so signing in as it again
        // fails.
        app.backend.fail("discardMyIncompleteAccount", "INTERNAL", "boom", null)
        assertFalse(app.call("discardUnverifiedAccount").data().getBoolean("authenticated"))
        assertEquals("AUTH_SIGN_IN_FAILED", app.call("signInWithEmail", o("email" to "beto@example.pe", "password" to "secreto123")).code())

        app.signUp("caro@example.pe")
        // A verified user is only signed out: the request count stays at two and the account can
        // still sign in.
        auth().markEmailVerified("caro@example.pe")
        app.call("refreshFirebaseUser")
        assertFalse(app.call("discardUnverifiedAccount").data().getBoolean("authenticated"))
        assertEquals(2, app.sent("discardMyIncompleteAccount").size)
        assertTrue(app.call("signInWithEmail", o("email" to "caro@example.pe", "password" to "secreto123")).getBoolean("success"))
    }

    @Test
    fun deleteMyAccountNeedsConfirmationAndEndsTheSession() {
        // Without a session nothing is sent to the backend.
        assertEquals("UNAUTHENTICATED", app.call("deleteMyAccount", o("confirmed" to true)).code())
        assertTrue(app.sent("deleteMyAccount").isEmpty())
        app.signUp()
        // confirmed must be the boolean true; the string "true" is refused.
        assertEquals("ACCOUNT_DELETE_NOT_CONFIRMED", app.call("deleteMyAccount", o("confirmed" to "true")).code())
        // The unknown scope everything is dropped from the request, as the sent data shows, and a
        // failed delete keeps the session.
        failsAs("deleteMyAccount", "deleteMyAccount", "ACCOUNT_DELETE_FAILED", o("confirmed" to true, "scope" to "everything"))
        assertEquals("{\"confirmed\":true}", app.sent("deleteMyAccount").single().data.toString())
        assertNotNull(auth().currentUser)

        // A known scope is passed on and the backend's fields appear in the reply. The user then
        // ends up signed out.
        app.backend.reply("deleteMyAccount", o("evidencePreserved" to true, "accountStatus" to "role_removed"))
        val deleted = app.call("deleteMyAccount", o("confirmed" to true, "scope" to "role")).data()
        assertEquals(JSONObject("{\"confirmed\":true,\"scope\":\"role\"}").toString(), app.sent("deleteMyAccount").last().data.toString())
        assertTrue(deleted.getBoolean("accountDeleted") && deleted.getBoolean("evidencePreserved"))
        assertFalse(deleted.getBoolean("authenticated"))
        assertEquals("role_removed", deleted.getString("accountStatus"))
        assertNull(auth().currentUser)
    }

    @Test
    fun phoneVerificationSendsThePeruvianNumberAndLinksItWithTheCode() {
        assertEquals("UNAUTHENTICATED", app.call("startPhoneVerification", o("phone" to "987654321")).code())
        app.signUp()
        // A number written with +51 is refused. Only the local nine digits are accepted, and
        // spaces are allowed, as the later call shows.
        assertEquals("INVALID_PHONE", app.call("startPhoneVerification", o("phone" to "+51 987654321")).code())
        // Maps a test number to its SMS code. A number outside this list is refused by Auth as
        // INVALID_PHONE_NUMBER.
        System.setProperty("dorravex.auth.testPhoneNumbers", "+51987654321:123456")
        assertEquals("INVALID_PHONE_NUMBER", app.call("startPhoneVerification", o("phone" to "912345678")).code())
        val sent = app.call("startPhoneVerification", o("phone" to "987 654 321")).data()
        assertTrue(sent.getString("verificationId").isNotBlank())
        assertFalse(sent.getBoolean("verified"))

        // A five-digit code is refused by its format. A wrong six-digit code is refused by Auth,
        // with the Spanish message.
        assertEquals("INVALID_SMS_CODE", app.call("confirmPhoneVerification", o("code" to "12345")).code())
        val wrong = app.call("confirmPhoneVerification", o("code" to "654321"))
        assertEquals("INVALID_VERIFICATION_CODE", wrong.code())
        assertEquals("Ese código no coincide. Revísalo en el SMS e inténtalo otra vez.", wrong.msg())
        val linked = app.call("confirmPhoneVerification", o("code" to "123456")).data()
        assertTrue(linked.getBoolean("verified"))
        assertFalse(linked.getBoolean("autoVerified"))
        // After linking, the status shows the number with the +51 prefix.
        assertEquals("+51987654321", app.call("getFirebaseStatus").data().getString("phoneNumber"))
    }

    @Test
    fun checkPhoneRegistrationAvailabilitySendsThePrefixedNumber() {
        app.signUp()
        // Eleven digits starting with 51 are refused. Dashes are allowed, and the request carries
        // +51 followed by the nine digits.
        assertEquals("INVALID_PHONE_NUMBER", app.call("checkPhoneRegistrationAvailability", o("phone" to "51987654321")).code())
        app.backend.reply("checkPhoneRegistrationAvailability", o("available" to true, "status" to "free"))
        val free = app.call("checkPhoneRegistrationAvailability", o("phone" to "987-654-321")).data()
        assertEquals("{\"phone\":\"+51987654321\"}", app.sent("checkPhoneRegistrationAvailability").single().data.toString())
        assertTrue(free.getBoolean("ok") && free.getBoolean("available"))
        assertEquals("free", free.getString("status"))
        // signInWith is absent from the backend reply and comes back as an empty string.
        assertEquals("", free.getString("signInWith"))
        app.backend.fail("checkPhoneRegistrationAvailability", "INTERNAL", "boom", null)
        val failed = app.call("checkPhoneRegistrationAvailability", o("phone" to "987654321"))
        // An INTERNAL failure becomes PHONE_AVAILABILITY_FAILED with a fixed message.
        assertEquals("PHONE_AVAILABILITY_FAILED", failed.code())
        assertEquals("No pudimos revisar este número.", failed.msg())
    }

    @Test
    fun methodsThatNeedAUserRejectBeforeAnyRequest() {
        // Every method here needs a signed-in user. The unchanged request count proves that each
        // one rejects before it reaches the backend.
        val before = app.backend.requests().size
        val calls = mapOf(
            "getPassengerHome" to o(), "getPassengerAccountState" to o(), "getPassengerIdentity" to o(),
            "confirmPassengerIdentity" to o("displayName" to "Ana"),
            "verifyPassengerIdentity" to o("documentNumber" to "12345678", "firstSurname" to "Quispe"),
            "registerPassengerProfile" to o("displayName" to "Ana"), "updatePassengerProfile" to o("displayName" to "Ana"),
            "updateCommunicationPreferences" to o(), "reportOnboardingEvent" to o(), "getMyReferralSummary" to o(),
            "getPassengerPlaces" to o(), "checkPhoneRegistrationAvailability" to o("phone" to "987654321"),
            "pickAndUploadPassengerPhoto" to o("source" to "gallery"),
        )
        for ((method, options) in calls) assertEquals(method, "UNAUTHENTICATED", app.call(method, options).code())
        assertEquals(before, app.backend.requests().size)
    }

    @Test
    @Config(shadows = [NoWebClientIdResources::class])
    fun withoutAWebClientIdGoogleSignInIsNotConfigured() {
        System.setProperty("dorravex.credentials.googleAccount", "luz@example.pe")
        assertEquals("GOOGLE_SIGN_IN_NOT_CONFIGURED", app.call("signInWithGoogle").code())
        assertNull(auth().currentUser)
    }

    @Test
    @Config(shadows = [NoFirebaseResources::class])
    fun withoutFirebaseSettingsAccountMethodsRejectNotConfigured() {
        assertFalse(app.call("getFirebaseStatus").data().getBoolean("configured"))
        for (method in listOf("createPassengerAccount", "signInWithEmail", "signInWithGoogle", "signOut", "sendPasswordReset", "getPassengerHome",
                "registerPassengerProfile", "startPhoneVerification", "deleteMyAccount", "pickAndUploadPassengerPhoto")) {
            val reply = app.call(method, ana())
            assertEquals(method, "FIREBASE_NOT_CONFIGURED", reply.code())
            assertEquals("Esta instalación no está lista. Actualiza Dorravex o escríbenos a soporte.", reply.msg())
        }
        assertEquals("en", app.call("setAppLanguage", o("lang" to "en")).data().getString("lang"))
    }
}
