package pe.dorravex.app

import android.Manifest
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.installations.FirebaseInstallations
import org.json.JSONObject

@CapacitorPlugin(
    name = "DorravexNative",
    permissions = [
        Permission(
            alias = "location",
            strings = [
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ]
        ),
        Permission(
            alias = "notifications",
            strings = [Manifest.permission.POST_NOTIFICATIONS]
        )
    ]
)
class DorravexNativePlugin : Plugin() {
    // Conserva el verificationId del último OTP solicitado.
    var pendingPhoneVerificationId: String? = null

    // Agrega la instalación y los datos del dispositivo antes de ejecutar la mutación operativa.
    private fun withOperationalDevicePayload(
        call: PluginCall,
        payload: MutableMap<String, Any>,
        onReady: (Map<String, Any>) -> Unit
    ) {
        // The device fields are added only after the installation id resolves. If it fails, the
        // call is rejected and onReady never runs, so the mutation is never sent without an
        // installationId.
        FirebaseInstallations.getInstance().id
            .addOnSuccessListener { installationId ->
                payload["installationId"] = installationId
                payload["deviceManufacturer"] = Build.MANUFACTURER
                payload["deviceModel"] = Build.MODEL
                payload["appVersion"] = "0.13.28-field"
                // The same map the caller passed is filled in place and handed on.
                onReady(payload)
            }
            .addOnFailureListener {
                rejectRemote(
                    call,
                    "No pudimos proteger la sesión de este celular.",
                    "DEVICE_SESSION_UNAVAILABLE",
                    it
                )
            }
    }

    @PluginMethod
    fun autocompletePassengerDestination(call: PluginCall) {
        if (!requireFirebase(call)) return
        // Every remote ride or passenger call is rejected locally with UNAUTHENTICATED when no
        // user is signed in, before any network request.
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val input = call.getString("input", null)?.trim() ?: ""
        // Out-of-range input is not an error: a trimmed query of 0, 1 or over 100 characters
        // resolves with an empty suggestions list and makes no remote call.
        if (input.length in 2..100) {
            val payload = mutableMapOf<String, Any>("input" to input)
            call.getString("sessionToken", null)?.trim()
                ?.takeUnless { it.isBlank() }
                ?.let { payload["sessionToken"] = it }
            call.getObject("near", null)?.let { near ->
                val latitude = near.optDouble("lat", Double.NaN)
                val longitude = near.optDouble("lng", Double.NaN)
                if (latitude.isFinite() && longitude.isFinite()) {
                    payload["near"] = mapOf("lat" to latitude, "lng" to longitude)
                }
            }
            FirebaseFunctions.getInstance()
                .getHttpsCallable("autocompletePassengerDestination")
                .call(payload)
                .addOnSuccessListener { result ->
                    call.resolve(
                        JSObject.fromJSONObject(
                            JSONObject(result.data as? Map<*, *> ?: emptyMap<String, Any>())
                        )
                    )
                }
                .addOnFailureListener { error ->
                    call.reject(error.localizedMessage, error)
                }
            return
        }
        val empty = JSObject()
        empty.put("suggestions", JSArray())
        call.resolve(empty)
    }

    @PluginMethod
    fun cancelRide(call: PluginCall) {
        invokeRideFunction(call, "cancelRide", false)
    }

    // Envía el nuevo destino junto con la tarifa confirmada por el pasajero.
    @PluginMethod
    fun changePassengerDestination(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val rideId = call.getString("rideId", null)?.trim() ?: ""
        val destination = callablePoint(call.getObject("destination", null))
        val reason = call.getString("reason", null)?.trim() ?: ""
        val fare = call.getDouble("confirmedFareAmount", null)
        // reason may be empty but not longer than 180 characters. A fare of 0.0 is accepted; only
        // a missing or negative fare is rejected.
        if (rideId.isBlank() || destination == null || reason.length > 180 || fare == null || fare < 0.0) {
            call.reject("El nuevo destino no es válido.", "INVALID_DESTINATION_CHANGE", null, null)
            return
        }
        withOperationalDevicePayload(
            call,
            mutableMapOf(
                "rideId" to rideId,
                "destination" to destination,
                "reason" to reason,
                "confirmedFareAmount" to fare
            )
        ) { payload ->
            FirebaseFunctions.getInstance()
                .getHttpsCallable("changePassengerDestination")
                .call(payload)
                .addOnSuccessListener { result ->
                    call.resolve(
                        JSObject.fromJSONObject(
                            JSONObject(result.data as? Map<*, *> ?: emptyMap<String, Any>())
                        )
                    )
                }
                .addOnFailureListener { error ->
                    call.reject(error.localizedMessage, error)
                }
        }
    }

    @PluginMethod
    fun changePassengerPickup(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val rideId = call.getString("rideId", null)?.trim() ?: ""
        val pickup = callablePoint(call.getObject("pickup", null))
        val fare = call.getDouble("confirmedFareAmount", null)
        // A fare of 0.0 is accepted; a missing pickup, a blank rideId or a negative fare is
        // rejected.
        if (rideId.isBlank() || pickup == null || fare == null || fare < 0.0) {
            call.reject("El nuevo punto de recojo no es válido.", "INVALID_PICKUP_CHANGE", null, null)
            return
        }
        withOperationalDevicePayload(
            call,
            mutableMapOf("rideId" to rideId, "pickup" to pickup, "confirmedFareAmount" to fare)
        ) { payload ->
            FirebaseFunctions.getInstance()
                .getHttpsCallable("changePassengerPickup")
                .call(payload)
                .addOnSuccessListener { result ->
                    call.resolve(
                        JSObject.fromJSONObject(
                            JSONObject(result.data as? Map<*, *> ?: emptyMap<String, Any>())
                        )
                    )
                }
                .addOnFailureListener { error ->
                    call.reject(error.localizedMessage, error)
                }
        }
    }

    @PluginMethod
    fun checkNotificationPermission(call: PluginCall) {
        call.resolve(notificationPermissionResult())
    }

    // Consulta la disponibilidad para el servicio y el origen indicados.
    @PluginMethod
    fun checkPassengerAvailability(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val serviceType = call.getString("serviceType", null)?.trim() ?: ""
        val origin = callablePoint(call.getObject("origin", null))
        // A serviceType that is blank after trimming, or an origin that callablePoint does not
        // accept, is rejected before the remote call.
        if (serviceType.isBlank() || origin == null) {
            call.reject("No pudimos comprobar la disponibilidad.", "INVALID_AVAILABILITY_CHECK", null, null)
            return
        }
        FirebaseFunctions.getInstance()
            .getHttpsCallable("checkPassengerAvailability")
            .call(mapOf("serviceType" to serviceType, "origin" to origin))
            .addOnSuccessListener { result ->
                call.resolve(
                    JSObject.fromJSONObject(
                        JSONObject(result.data as? Map<*, *> ?: emptyMap<String, Any>())
                    )
                )
            }
            .addOnFailureListener { error ->
                call.reject(error.localizedMessage, error)
            }
    }

    @PluginMethod
    fun checkPhoneRegistrationAvailability(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        // Every non-digit is dropped first, so "987 654-321" becomes "987654321". A number typed
        // with its prefix, "+51 987654321", becomes "51987654321" (11 digits) and fails the
        // pattern below.
        val digits = call.getString("phone", null)?.filter { it.isDigit() } ?: ""
        // Exactly nine digits with a leading 9; the country prefix is added below, so it must not
        // be part of the input.
        if (!Regex("^9\\d{8}$").matches(digits)) {
            call.reject("Revisa el número de celular.", "INVALID_PHONE_NUMBER", null, null)
            return
        }
        // The function always receives the number with the +51 prefix, e.g. "+51987654321".
        FirebaseFunctions.getInstance()
            .getHttpsCallable("checkPhoneRegistrationAvailability")
            .call(mapOf("phone" to "+51" + digits))
            .addOnSuccessListener { result ->
                call.resolve(
                    JSObject.fromJSONObject(
                        JSONObject(result.data as? Map<*, *> ?: emptyMap<String, Any>())
                    )
                )
            }
            .addOnFailureListener { error ->
                call.reject(error.localizedMessage, error)
            }
    }

    @PluginMethod
    fun checkTrackingPermissions(call: PluginCall) {
        call.resolve(permissionResult())
    }

    @PluginMethod
    fun claimOperationalDevice(call: PluginCall) {
        invokeOperationalDevice(
            call,
            "claimOperationalDevice",
            call.getString("action", null) ?: "inspect"
        )
    }

    // Retira las notificaciones de viaje, salvo la del viaje indicado en keepRideId.
    @PluginMethod
    fun clearRideNotifications(call: PluginCall) {
        // A blank or missing keepRideId yields a null tag, so every notification tagged "ride_" is
        // cancelled.
        val keepTag = call.getString("keepRideId", null)
            ?.takeUnless { it.isBlank() }
            ?.let { "ride_$it" }
        // Any failure while reading or cancelling is swallowed; the call always resolves.
        runCatching {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Only notifications tagged with the "ride_" prefix are touched; ones without a tag
            // are skipped.
            manager.activeNotifications
                .filter { it.tag?.startsWith("ride_") == true && it.tag != keepTag }
                .forEach { manager.cancel(it.tag, it.id) }
        }
        call.resolve()
    }

    @PluginMethod
    fun completePassengerRideEarly(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val rideId = call.getString("rideId", null)?.trim() ?: ""
        val reason = call.getString("reason", null)?.trim() ?: ""
        val dropoffInput: JSObject? = call.getObject("actualDropoff", null)
        // An invalid or missing actualDropoff is not rejected; it is simply left out of the
        // payload below. capturedAtMs is kept only when finite and positive, and toLong truncates
        // it, e.g. 1700.9 becomes 1700.
        val actualDropoff = callablePoint(dropoffInput)?.toMutableMap()?.also { dropoff ->
            dropoffInput?.optDouble("capturedAtMs", Double.NaN)
                ?.takeIf { it.isFinite() && it > 0.0 }
                ?.let { dropoff["capturedAtMs"] = it.toLong() }
            putCaptureClock(
                dropoff,
                dropoffInput?.optDouble("ageMs", Double.NaN),
                dropoffInput?.optDouble("deviceNowMs", Double.NaN)
            )
        }
        // The dropoff is built before this check, but it only rejects on rideId and reason length,
        // never on the dropoff.
        if (rideId.isBlank() || reason.length > 180) {
            call.reject("No pudimos confirmar el punto final.", "INVALID_EARLY_COMPLETION", null, null)
            return
        }
        val payload = mutableMapOf<String, Any>("rideId" to rideId, "reason" to reason)
        if (actualDropoff != null) {
            payload["actualDropoff"] = actualDropoff
        }
        withOperationalDevicePayload(call, payload) { devicePayload ->
            FirebaseFunctions.getInstance()
                .getHttpsCallable("completePassengerRideEarly")
                .call(devicePayload)
                .addOnSuccessListener { result ->
                    call.resolve(
                        JSObject.fromJSONObject(
                            JSONObject(result.data as? Map<*, *> ?: emptyMap<String, Any>())
                        )
                    )
                }
                .addOnFailureListener { error ->
                    call.reject(error.localizedMessage, error)
                }
        }
    }

    @PluginMethod
    fun confirmPassengerIdentity(call: PluginCall) {
        val displayName = call.getString("displayName", null)?.trim() ?: ""
        // A blank name sends an empty payload instead of an empty string. Longer names are cut to
        // the first 80 characters.
        val payload: Map<String, Any> = if (displayName.isBlank()) {
            emptyMap()
        } else {
            mapOf("displayName" to displayName.take(80))
        }
        callIdentityFunction(call, "confirmPassengerIdentity", payload)
    }

    @PluginMethod
    fun confirmPhoneVerification(call: PluginCall) {
        if (!requireFirebase(call)) return
        // A stored pendingPhoneVerificationId always wins over the one passed in. The passed value
        // is used only when nothing is stored, and only if its trimmed length is 10 to 2048;
        // otherwise it becomes null and the call falls through to INVALID_SMS_CODE.
        val verificationId = pendingPhoneVerificationId
            ?: call.getString("verificationId", null)?.trim()
                ?.takeIf { it.length in 10..2048 }
        val code = call.getString("code", null)?.trim() ?: ""
        // The code must be exactly six digits after trimming, e.g. "123456". "12345" or "12 3456"
        // is rejected before Firebase is contacted.
        if (verificationId != null && !verificationId.isBlank() && Regex("^\\d{6}$").matches(code)) {
            try {
                linkPhoneCredential(call, PhoneAuthProvider.getCredential(verificationId, code), false)
            } catch (error: FirebaseAuthException) {
                // phoneVerificationIssue returns a pair: first is used as the reject code and
                // second as the message.
                val issue = phoneVerificationIssue(error)
                call.reject(issue.second, issue.first, error, null)
            }
            return
        }
        call.reject("Solicita el código e ingresa los 6 dígitos.", "INVALID_SMS_CODE", null, null)
    }

    @PluginMethod
    fun copyText(call: PluginCall) {
        val text = call.getString("text", null)?.trim() ?: ""
        if (text.isBlank()) {
            call.reject("No hay nada para copiar.", "INVALID_COPY_TEXT", null, null)
            return
        }
        try {
            val clipboard = context.getSystemService("clipboard") as ClipboardManager
            clipboard.setPrimaryClip(
                ClipData.newPlainText(call.getString("label", null) ?: "Dorravex", text)
            )
            val result = JSObject()
            result.put("copied", true)
            call.resolve(result)
        } catch (error: Exception) {
            call.reject("No pudimos copiarlo.", "COPY_FAILED", error, null)
        }
    }

    @PluginMethod
    fun createPassengerAccount(call: PluginCall) {
        if (!requireFirebase(call)) return
        val email = call.getString("email", null)?.trim() ?: ""
        val password = call.getString("password", null) ?: ""
        // Only minimal checks are made here: the email needs an "@", and the untrimmed password
        // needs at least 8 characters.
        if (!email.contains("@") || password.length < 8) {
            call.reject(
                "Usa un correo válido y una contraseña de al menos 8 caracteres.",
                "INVALID_ACCOUNT_INPUT",
                null,
                null
            )
            return
        }
        // No signed-in user is required here, unlike the ride methods.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
            .addOnSuccessListener {
                // On success the call resolves with no data; the new user comes from FirebaseAuth,
                // not from this result.
                call.resolve()
            }
            .addOnFailureListener { error ->
                call.reject(error.localizedMessage, error)
            }
    }
}
