package pe.dorravex.app

import android.location.Geocoder
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONException

@CapacitorPlugin(
    name = "DorravexNative",
    permissions = [
        Permission(
            alias = "location",
            strings = [
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
            ],
        ),
        Permission(alias = "notifications", strings = ["android.permission.POST_NOTIFICATIONS"]),
    ],
)
class DorravexNativePlugin : Plugin() {
    @PluginMethod
    fun quotePassengerPickupChange(call: PluginCall) {
        if (!requireFirebase(call)) return
        FirebaseAuth.getInstance().currentUser
            ?: return call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
        val rideId = call.getString("rideId")?.trim().orEmpty()
        val pickup = callablePoint(call.getObject("pickup"))
        // A blank ride id or a pickup that callablePoint cannot read is rejected before any
        // network call.
        if (rideId.isBlank() || pickup == null) {
            return call.reject("El nuevo punto de recojo no es válido.", "INVALID_PICKUP_CHANGE")
        }
        withOperationalDevicePayload(call, mutableMapOf<String, Any?>("rideId" to rideId, "pickup" to pickup)) { payload ->
            invokeSimpleRideCallable(call, "quotePassengerPickupChange", payload)
        }
    }

    @PluginMethod
    fun recordContactConsent(call: PluginCall) {
        if (!requireFirebase(call)) return
        val data = mapOf(
            "flow" to "passenger",
            "contactConsent" to (call.getBoolean("contactConsent") == true),
            "contactConsentVersion" to (call.getString("contactConsentVersion") ?: ""),
            "contactConsentAcceptedAtMillis" to ((call.data.opt("contactConsentAcceptedAtMillis") as? Long) ?: 0L),
            "contactConsentSource" to (call.getString("contactConsentSource") ?: ""),
        )
        FirebaseFunctions.getInstance().getHttpsCallable("recordContactConsent").call(data)
            .addOnSuccessListener { call.resolve() }
            .addOnFailureListener { error ->
                call.reject(error.localizedMessage ?: "No pudimos guardar tu consentimiento.", "CONTACT_CONSENT_FAILED")
            }
    }

    @PluginMethod
    fun registerPassengerProfile(call: PluginCall) {
        if (!requireFirebase(call)) return
        val user = FirebaseAuth.getInstance().currentUser
            ?: return call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
        val displayName = call.getString("displayName")?.trim().orEmpty()
        val emergencyContact = call.getString("emergencyContact")?.trim().orEmpty()
        val profilePhotoPath = call.getString("profilePhotoPath")?.trim().orEmpty()
        // Uppercased with Locale.ROOT so the same code is produced whatever the device language.
        val referralCode = call.getString("referralCode")?.trim()?.uppercase(Locale.ROOT).orEmpty()
        val acquisitionChannel = call.getString("acquisitionChannel")?.trim().orEmpty()
        val ownsProfilePhoto = user.uid.let { uid ->
            profilePhotoPath.startsWith("usersPrivate/$uid/profile/")
        }
        // Rules: display name 2 to 80 chars after trim, and emergency contact at most 80 (empty
        // allowed). The photo path must sit under this user's own usersPrivate/<uid>/profile/
        // folder, so an empty path fails. A referral code is optional but must be exactly 6 chars.
        if (displayName.length !in 2..80 || emergencyContact.length > 80 || !ownsProfilePhoto || (referralCode.isNotBlank() && referralCode.length != 6)) {
            return call.reject("Revisa los datos de registro.", "INVALID_PASSENGER_REGISTRATION")
        }
        val data = mutableMapOf<String, Any?>(
            "displayName" to displayName,
            "emergencyContact" to emergencyContact,
            "profilePhotoPath" to profilePhotoPath,
            "legalVersion" to (call.getString("legalVersion")?.trim()
                ?.takeIf { Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(it).matches() }
                ?: "2026-12-15"),
            "userAcceptTerms" to true,
            "userAcceptPrivacy" to true,
            "platformIntermediationAcknowledged" to true,
            "referralTermsAccepted" to (referralCode.isBlank() || call.getBoolean("referralTermsAccepted") == true),
            "referralTermsVersion" to (call.getString("referralTermsVersion")?.trim()
                ?.takeIf { Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(it).matches() }
                ?: "2026-12-15"),
            "assistanceConsent" to (call.getBoolean("assistanceConsent") == true),
            "marketingConsent" to (call.getBoolean("marketingConsent") == true),
            "adultConfirmed" to (call.getBoolean("adultConfirmed") == true),
        )
        referralCode.ifBlank { null }?.let { data["referralCode"] = it }
        acquisitionChannel.ifBlank { null }?.let { data["acquisitionChannel"] = it }
        val server = FirebaseFunctions.getInstance()
        server.getHttpsCallable("registerPassenger").call(data).addOnSuccessListener {
            // Forces a fresh ID token before resolving. If that refresh fails, the call is
            // rejected even though registerPassenger already succeeded.
            user.getIdToken(true).addOnSuccessListener { call.resolve() }
                .addOnFailureListener { error ->
                    call.reject(error.localizedMessage ?: "No pudimos actualizar tu acceso seguro.", "EMAIL_VERIFICATION_FAILED")
                }
        }.addOnFailureListener { error ->
            val failure = error as? FirebaseFunctionsException
            // Maps the server error class to a code the web layer can branch on. Any
            // non-FirebaseFunctionsException error lands in PROFILE_SAVE_FAILED.
            val code = when (failure?.code) {
                FirebaseFunctionsException.Code.INVALID_ARGUMENT -> "INVALID_REFERRAL"
                FirebaseFunctionsException.Code.NOT_FOUND,
                FirebaseFunctionsException.Code.FAILED_PRECONDITION,
                FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED,
                FirebaseFunctionsException.Code.PERMISSION_DENIED -> "REFERRAL_NOT_AVAILABLE"
                FirebaseFunctionsException.Code.DEADLINE_EXCEEDED,
                FirebaseFunctionsException.Code.UNAVAILABLE,
                FirebaseFunctionsException.Code.INTERNAL -> "PROFILE_SAVE_RETRYABLE"
                else -> "PROFILE_SAVE_FAILED"
            }
            val message = when (code) {
                "INVALID_REFERRAL" -> "Revisa el código de recomendación."
                "REFERRAL_NOT_AVAILABLE" -> "Ese código no está disponible en este momento."
                "PROFILE_SAVE_RETRYABLE" -> "Tu sesión sigue segura, pero aún no terminamos de guardar el registro. Inténtalo otra vez en un minuto; no borramos la foto ya subida."
                else -> "No pudimos registrar tu cuenta. Inténtalo más tarde."
            }
            call.reject(message, code)
        }
    }

    @PluginMethod
    fun releaseOperationalDevice(call: PluginCall) {
        // Passes null as the extra payload.
        invokeOperationalDevice(call, "releaseOperationalDevice", null)
    }

    @PluginMethod
    fun reportOnboardingEvent(call: PluginCall) {
        if (!requireFirebase(call)) return
        FirebaseAuth.getInstance().currentUser
            ?: return call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
        val data = mutableMapOf<String, Any?>(
            "flow" to "passenger",
            "eventId" to (call.getString("eventId") ?: ""),
            "seq" to (call.getInt("seq") ?: 0),
            "clientAt" to ((call.data.opt("clientAt") as? Long) ?: System.currentTimeMillis()),
            "stage" to (call.getString("stage") ?: ""),
            "outcome" to (call.getString("outcome") ?: ""),
            "clientVersionCode" to 78,
            "clientVersionName" to "0.13.28-field",
            "appVersion" to "0.13.28-field",
            "platform" to "android",
            "source" to "native_passenger",
        )
        // Optional fields are added only when present, so the server can tell "not given" from
        // false or empty.
        call.getString("errorCode")?.takeIf { it.isNotBlank() }?.let { data["errorCode"] = it }
        call.getBoolean("assistanceConsent")?.let { data["assistanceConsent"] = it }
        call.getBoolean("marketingConsent")?.let { data["marketingConsent"] = it }
        FirebaseFunctions.getInstance().getHttpsCallable("reportOnboardingEvent").call(data)
            .addOnSuccessListener { call.resolve() }
            .addOnFailureListener { error ->
                call.reject(error.localizedMessage ?: "No pudimos registrar el evento.", "ONBOARDING_EVENT_FAILED")
            }
    }

    @PluginMethod
    fun reportOnboardingHelpRequest(call: PluginCall) {
        if (!requireFirebase(call)) return
        val data = mapOf(
            "flow" to "passenger",
            "channel" to (call.getString("channel") ?: ""),
            "step" to (call.getString("step") ?: ""),
        )
        FirebaseFunctions.getInstance().getHttpsCallable("reportOnboardingHelpRequest").call(data)
            .addOnSuccessListener { call.resolve() }
            .addOnFailureListener { error ->
                call.reject(error.localizedMessage ?: "No pudimos enviar tu pedido de ayuda.", "ONBOARDING_HELP_FAILED")
            }
    }

    @PluginMethod
    fun reportRideRouteDisagreement(call: PluginCall) {
        val reason = call.getString("reason")?.trim().orEmpty()
        // The reason must be 8 to 220 chars after trimming.
        if (reason.length !in 8..220) {
            return call.reject("Describe brevemente el desacuerdo.", "INVALID_ROUTE_DISAGREEMENT")
        }
        invokeSimpleRideCallable(call, "reportRideRouteDisagreement", mapOf("reason" to reason))
    }

    @PluginMethod
    fun refreshFirebaseUser(call: PluginCall) {
        if (!requireFirebase(call)) return
        val user = FirebaseAuth.getInstance().currentUser
            ?: return call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
        user.reload().addOnSuccessListener {
            // currentUser is read again after reload. If it is null by then, emailVerified is
            // reported as false.
            val refreshed = FirebaseAuth.getInstance().currentUser
            call.resolve(JSObject().apply {
                put("emailVerified", refreshed?.isEmailVerified == true)
            })
        }.addOnFailureListener { error ->
            call.reject(error.localizedMessage ?: "No pudimos actualizar tu sesión.", "SESSION_REFRESH_FAILED")
        }
    }

    @PluginMethod
    fun resendEmailVerification(call: PluginCall) {
        if (!requireFirebase(call)) return
        val user = FirebaseAuth.getInstance().currentUser
            ?: return call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
        sendDorravexEmailVerification(
            user = user,
            onDispatched = { call.resolve() },
            onError = { error ->
                call.reject(error.localizedMessage ?: "No pudimos enviar la verificación. Inténtalo más tarde.", "EMAIL_VERIFICATION_FAILED")
            },
        )
    }

    @PluginMethod
    fun requestPassengerRide(call: PluginCall) {
        if (!requireFirebase(call)) return
        FirebaseAuth.getInstance().currentUser
            ?: return call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
        val quoteId = call.getString("quoteId")?.trim().orEmpty()
        val paymentMethod = call.getString("paymentMethod")?.trim().orEmpty()
        // Allowed payment methods are matched exactly and case-sensitively, after trimming only.
        if (quoteId.isBlank() || paymentMethod !in listOf("efectivo", "yape", "plin")) {
            return call.reject("No pudimos pedir este viaje. Revisa los datos e inténtalo otra vez.", "INVALID_RIDE_REQUEST")
        }
        // The ride callable runs only after this task succeeds. Any failure of the task is
        // reported as ACCOUNT_NOT_VERIFIED, whatever its cause.
        j6.d_2.d().c().addOnSuccessListener {
            FirebaseFunctions.getInstance().getHttpsCallable("requestPassengerRide")
                .call(mapOf("quoteId" to quoteId, "paymentMethod" to paymentMethod))
                .addOnSuccessListener { call.resolve() }
                .addOnFailureListener { error ->
                    call.reject(error.localizedMessage ?: "No pudimos pedir este viaje.", "RIDE_REQUEST_FAILED")
                }
        }.addOnFailureListener {
            call.reject("Tu cuenta necesita confirmación. Actualiza la sesión.", "ACCOUNT_NOT_VERIFIED")
        }
    }

    @PluginMethod
    fun requestTrackingPermissions(call: PluginCall) {
        // Already granted: resolves at once without showing a prompt.
        if (getPermissionState("location") == PermissionState.GRANTED) return call.resolve(permissionResult())
        requestPermissionForAlias("location", call, "locationPermissionCallback")
    }

    @PluginMethod
    fun requestNotificationPermission(call: PluginCall) {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so no prompt is shown.
        if (Build.VERSION.SDK_INT < 33 || getPermissionState("notifications") == PermissionState.GRANTED) {
            return call.resolve(notificationPermissionResult())
        }
        requestPermissionForAlias("notifications", call, "notificationPermissionCallback")
    }

    @PluginMethod
    fun resolveMySos(call: PluginCall) {
        val resolution = call.getString("resolution")?.trim().orEmpty()
        val safeConfirmed = call.getBoolean("safeConfirmed") == true
        // Both a known resolution and an explicit safeConfirmed true are required. safeConfirmed
        // is therefore always sent as true.
        if (resolution !in listOf("resume_previous", "cancelled") || !safeConfirmed) {
            return call.reject("Confirma que estás a salvo y elige cómo continuar.", "INVALID_SOS_RESOLUTION")
        }
        invokeSimpleRideCallable(call, "resolveMySos", mapOf("resolution" to resolution, "safeConfirmed" to true)) { }
    }

    @PluginMethod
    fun respondSeparationPrompt(call: PluginCall) {
        val answer = call.getString("answer")?.trim().orEmpty()
        // Only ended, ok or help are accepted, matched case-sensitively.
        if (answer !in listOf("ended", "ok", "help")) {
            return call.reject("Respuesta no válida.", "INVALID_SEPARATION_ANSWER")
        }
        invokeSimpleRideCallable(call, "respondSeparationPrompt", mapOf("answer" to answer)) { }
    }

    @PluginMethod
    fun reverseGeocodePassengerOrigin(call: PluginCall) {
        val lat = call.getDouble("lat")
        val lng = call.getDouble("lng")

        // Answers with the coordinates when the device geocoder gives no usable address.
        fun resolveCloudFallback(localLabel: String?) {
            call.resolve(JSObject().apply {
                put("lat", lat)
                put("lng", lng)
                put("label", localLabel)
            })
        }

        // NaN and infinities fail isFinite. Latitude must be within -90..90 and longitude within
        // -180..180, both inclusive.
        if (lat == null || lng == null || !lat.isFinite() || !lng.isFinite() || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
            return call.reject("La ubicación no es válida.", "INVALID_ORIGIN_LOCATION")
        }
        // With no geocoder on the device the call still resolves, with a null label.
        if (!Geocoder.isPresent()) {
            return resolveCloudFallback(null)
        }
        // Addresses are requested in Spanish for Peru. At most 3 results are fetched, and only the
        // first line of the first result is used.
        val geocoder = Geocoder(context, Locale("es", "PE"))
        // From API 33 the listener overload answers asynchronously. Older releases only have the
        // blocking, deprecated call, so it runs on a separate thread to keep it off the caller's
        // thread.
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocation(lat, lng, 3) { addresses ->
                resolveCloudFallback(addresses.firstOrNull()?.getAddressLine(0))
            }
            return
        }
        Thread {
            @Suppress("DEPRECATION")
            val label = runCatching { geocoder.getFromLocation(lat, lng, 3)?.firstOrNull()?.getAddressLine(0) }.getOrNull()
            resolveCloudFallback(label)
        }.start()
    }

    @PluginMethod
    @Throws(JSONException::class)
    fun savePassengerPlace(call: PluginCall) {
        if (!requireFirebase(call)) return
        val location = call.getObject("location")
        // Fields are sent as given; missing ones go as null, including lat and lng when location
        // is absent.
        val data = mutableMapOf<String, Any?>(
            "kind" to call.getString("kind"),
            "name" to call.getString("name"),
            "addressText" to call.getString("addressText"),
            "location" to mapOf(
                "lat" to location?.getDouble("lat"),
                "lng" to location?.getDouble("lng"),
            ),
        )
        // A blank placeId is left out rather than sent empty.
        call.getString("placeId")?.takeIf { it.isNotBlank() }?.let { data["placeId"] = it }
        FirebaseFunctions.getInstance().getHttpsCallable("savePassengerPlace").call(data)
            .addOnSuccessListener { call.resolve() }
            .addOnFailureListener { error ->
                call.reject(error.localizedMessage ?: "No pudimos guardar el lugar.", "SAVE_PLACE_FAILED")
            }
    }
}
