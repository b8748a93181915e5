package pe.dorravex.app

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import h4.q_2
import kotlin.math.floor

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
                /**
                 * Allowed values for a point's source. Anything else is omitted by ridePoint.
                 */
                private val PICKUP_SOURCES = setOf("gps", "pin", "place")
                private fun requestPassengerHome(call: PluginCall, retryOnPermissionDenied: Boolean) {
                    FirebaseFunctions.getInstance()
                        .getHttpsCallable("getMyProfile")
                        .call(mapOf("mode" to "passenger"))
                        .addOnSuccessListener { result ->
                        @Suppress("UNCHECKED_CAST")
                        val payload = result.getData() as? Map<Any, Any>
                        @Suppress("UNCHECKED_CAST")
                        val profile = payload?.get("profile") as? Map<Any, Any>
                        // A successful callable with no profile map still rejects. The active ride
                        // and the announcement are optional and never cause a rejection.
                        if (profile == null) {
                            call.reject(
                                "No se encontro el perfil del pasajero.",
                                "PASSENGER_PROFILE_MISSING",
                                null,
                                null
                            )
                            return@addOnSuccessListener
                        }
                        @Suppress("UNCHECKED_CAST")
                        val activeRide = payload?.get("activeRide") as? Map<Any, Any>
                        val ret = JSObject()
                        // Missing text fields become empty strings, so these keys are always
                        // present. The consent flags are true only for a boolean true, so "true"
                        // or 1 read as false.
                        ret.put("displayName", profile["displayName"] ?: "")
                        ret.put("email", profile["email"] ?: "")
                        ret.put("phone", profile["phone"] ?: "")
                        ret.put("status", profile["status"] ?: "")
                        ret.put("emergencyContact", profile["emergencyContact"] ?: "")
                        ret.put("assistanceConsent", profile["assistanceConsent"] == true)
                        ret.put("marketingConsent", profile["marketingConsent"] == true)
                        // The photo URL and the ride fields are added only when present. An absent
                        // key means there is none.
                        profile["profilePhotoUrl"]?.let { ret.put("profilePhotoUrl", it) }
                        activeRide?.get("rideId")?.let { ret.put("activeRideId", it) }
                        activeRide?.get("status")?.let { ret.put("rideStatus", it) }
                            val announcementMap = payload?.get("announcement") as? Map<*, *>
                            if (announcementMap != null) {
                                val id = (announcementMap["id"] ?: "").toString()
                                val title = (announcementMap["title"] ?: "").toString()
                                // The announcement is dropped unless both id and title are
                                // non-blank. Id and title are capped at 80 characters and text at
                                // 220. Any tone other than "warn" becomes "info".
                                if (id.isNotBlank() && title.isNotBlank()) {
                                    val announcement = JSObject()
                                    announcement.put("id", id.take(80))
                                    announcement.put("title", title.take(80))
                                    announcement.put("text", (announcementMap["text"] ?: "").toString().take(220))
                                    announcement.put("tone", if (announcementMap["tone"] == "warn") "warn" else "info")
                                    ret.put("announcement", announcement)
                                }
                            }
                        call.resolve(ret)
                    }.addOnFailureListener { error ->
                        val functionError = error as? FirebaseFunctionsException
                        // On a permission error, refresh the signed-in user once and retry.
                        if (retryOnPermissionDenied && functionError?.code == FirebaseFunctionsException.Code.PERMISSION_DENIED) {
                            val user = FirebaseAuth.getInstance().currentUser
                            // With no signed-in user there is nothing to refresh, so a permission
                            // error is reported as an ended session instead of being retried.
                            if (user == null) {
                                call.reject(
                                    "Tu sesión terminó. Ingresa nuevamente.",
                                    "UNAUTHENTICATED",
                                    null,
                                    null
                                )
                                return@addOnFailureListener
                            }
                            // Only a successful completion retries. A failed one rejects with that
                            // task's exception as the cause.
                            user.c().addOnCompleteListener { refresh ->
                                if (refresh.isSuccessful) {
                                    // The retry passes false, so a second PERMISSION_DENIED skips
                                    // this branch and rejects with PASSENGER_PROFILE_UNAVAILABLE.
                                    // Each call refreshes at most once.
                                    requestPassengerHome(call, false)
                                } else {
                                    call.reject(
                                        "No pudimos actualizar los permisos de tu cuenta.",
                                        "PASSENGER_ROLE_REFRESH_FAILED",
                                        refresh.exception,
                                        null
                                    )
                                }
                            }
                            return@addOnFailureListener
                        }
                        // This is reached by non-permission errors, by any error when retries are
                        // off, and by a permission error on the retried attempt.
                        call.reject(
                            "No fue posible cargar tu perfil de pasajero.",
                            "PASSENGER_PROFILE_UNAVAILABLE",
                            error,
                            null
                        )
                    }
                }
                // Sends the ride request once the installation id of this device is known.
                private fun submitPassengerRide(quoteId: String, paymentMethod: String, call: PluginCall, installationId: String) {
                    // The device maker and model are sent with every request alongside the
                    // installation id.
                    val data = mapOf(
                        "quoteId" to quoteId,
                        "paymentMethod" to paymentMethod,
                        "installationId" to installationId,
                        "deviceManufacturer" to Build.MANUFACTURER,
                        "deviceModel" to Build.MODEL,
                        "appVersion" to "0.13.28-field"
                    )
                    FirebaseFunctions.getInstance()
                        .getHttpsCallable("requestRideV2")
                        .call(data)
                        .addOnSuccessListener { result ->
                            val payload = result.getData() as? Map<*, *>
                            val ret = JSObject()
                            // ok is true unless the server sends false explicitly. A missing
                            // payload resolves with ok true, an empty rideId and fareAmount 0.0.
                            ret.put("ok", payload?.get("ok") != false)
                            ret.put("rideId", payload?.get("rideId")?.toString() ?: "")
                            // A fareAmount that is not a number becomes 0.0.
                            ret.put("fareAmount", (payload?.get("fareAmount") as? Number)?.toDouble() ?: 0.0)
                            ret.put("reused", payload?.get("reused") == true)
                            call.resolve(ret)
                        }
                        .addOnFailureListener { error ->
                            rejectRemote(call, "No fue posible solicitar el viaje.", "RIDE_REQUEST_FAILED", error)
                        }
                }
                // Failure handler when the device session for a ride request cannot be set up.
                private fun rejectDeviceSession(call: PluginCall, error: Exception) {
                    rejectRemote(call, "No pudimos proteger la sesión de este celular.", "DEVICE_SESSION_UNAVAILABLE", error)
                }
                private fun requireFirebase(call: PluginCall): Boolean {
                    // A false result means the call was already rejected here, so callers only
                    // need to return.
                    if (DorravexApplication.isFirebaseConfigured(context)) {
                        return true
                    }
                    call.reject(
                        "Esta instalación no está lista. Actualiza Dorravex o escríbenos a soporte.",
                        "FIREBASE_NOT_CONFIGURED",
                        null,
                        null
                    )
                    return false
                }
                // Success handler for resendEmailVerification.
                private fun resolveEmailVerificationSent(call: PluginCall) {
                    call.resolve(JSObject().put("ok", true))
                }
                // Failure handler for resendEmailVerification.
                private fun rejectEmailVerification(call: PluginCall, error: Exception) {
                    rejectRemote(call, "No fue posible reenviar el enlace.", "EMAIL_VERIFICATION_FAILED", error)
                }
                // Maps the resolveMySos result for the web layer.
                private fun mySosResult(result: Map<*, *>?): JSObject {
                    val ret = JSObject()
                    // ok is true unless the result holds an explicit false, including when the
                    // result is null.
                    ret.put("ok", result?.get("ok") != false)
                    result?.get("rideStatus")?.let { ret.put("rideStatus", it) }
                    return ret
                }
                // Maps the respondSeparationPrompt result for the web layer.
                private fun separationPromptResult(result: Map<*, *>?): JSObject {
                    val ret = JSObject()
                    ret.put("ok", result?.get("ok") != false)
                    return ret
                }
                // Tries the device geocoder first and falls back to the cloud lookup if it throws.
                private fun geocodePassengerOrigin(geocoder: Geocoder, call: PluginCall, lat: Double, lng: Double) {
                    try {
                        // At most 3 candidates are requested. A null list counts as empty, which
                        // leads to the cloud lookup with no fallback text.
                        val addresses = geocoder.getFromLocation(lat, lng, 3)
                        resolveAddress(call, lat, lng, addresses ?: emptyList())
                    } catch (e: Exception) {
                        // Any geocoder exception goes to the cloud lookup with no local fallback.
                        resolveCloudFallback(call, lat, lng, null)
                    }
                }
                // Prefers an address with a street name; otherwise asks the cloud, keeping the first usable text as fallback.
                private fun resolveAddress(call: PluginCall, lat: Double, lng: Double, addresses: List<Address>) {
                    // The first non-blank text of any candidate is kept as the fallback if the
                    // cloud lookup gives nothing.
                    val firstText = addresses.firstNotNullOfOrNull { address ->
                        passengerAddressText(address).takeIf { it.isNotBlank() }
                    }
                    // A street-level result is preferred. For candidates [A without street "X", B
                    // with street "Y"], "Y" resolves locally and no cloud call is made.
                    val streetText = addresses.firstNotNullOfOrNull { address ->
                        val hasStreet = !address.thoroughfare.isNullOrBlank()
                        passengerAddressText(address).takeIf { hasStreet && it.isNotBlank() }
                    }
                    if (streetText != null) {
                        resolveFinal(call, streetText)
                        return
                    }
                    resolveCloudFallback(call, lat, lng, firstText)
                }
                private fun resolveCloudFallback(call: PluginCall, lat: Double, lng: Double, fallbackText: String?) {
                    // When this returns false, requireFirebase has already rejected the call, and
                    // any local fallback text is discarded.
                    if (!requireFirebase(call)) {
                        return
                    }
                    FirebaseFunctions.getInstance()
                        .getHttpsCallable("reverseGeocodePassengerOrigin")
                        .call(mapOf("origin" to mapOf("lat" to lat, "lng" to lng)))
                        .addOnSuccessListener { result ->
                            val payload = result.getData() as? Map<*, *>
                            // Server text is trimmed. Blank text, like a failed call, falls back
                            // to the local text. If both are missing, the call rejects with
                            // ORIGIN_ADDRESS_NOT_FOUND.
                            val addressText = payload?.get("addressText")?.toString()?.trim() ?: ""
                            resolveFinal(call, if (addressText.isNotBlank()) addressText else fallbackText)
                        }
                        .addOnFailureListener {
                            resolveFinal(call, fallbackText)
                        }
                }
                private fun resolveFinal(call: PluginCall, addressText: String?) {
                    // Both the geocoder path and the Firebase listeners end here, so the call is
                    // settled on the UI thread.
                    activity.runOnUiThread {
                        // Blank text is treated the same as null and reported as not found.
                        if (!addressText.isNullOrBlank()) {
                            val ret = JSObject()
                            ret.put("addressText", addressText)
                            call.resolve(ret)
                        } else {
                            call.reject(
                                "No encontramos una dirección para este punto.",
                                "ORIGIN_ADDRESS_NOT_FOUND",
                                null,
                                null
                            )
                        }
                    }
                }
                /**
                 * Returns null unless the value is a map with numeric lat and lng. Every other
                 * field is optional and is dropped when invalid instead of rejecting the point.
                 */
                private fun ridePoint(value: Any?): JSObject? {
                    @Suppress("UNCHECKED_CAST")
                    val map = value as? Map<String, Any?> ?: return null
                    val lat = (map["lat"] as? Number)?.toDouble() ?: return null
                    val lng = (map["lng"] as? Number)?.toDouble() ?: return null
                    // Bearing normalization example: -90 gives 270 and 450 gives 90, because
                    // Kotlin's % keeps the dividend's sign. Sequence is kept only as a
                    // non-negative whole number, so 3.0 gives 3 and 3.5 is dropped.
                    val out = JSObject()
                    out.put("lat", lat)
                    out.put("lng", lng)
                    (map["capturedAt"] as? q_2)?.let { out.put("capturedAtMs", it.b().time) }
                    map["addressText"]?.let { out.put("addressText", it.toString()) }
                    map["reference"]?.let { out.put("reference", it.toString()) }
                    (map["accuracy"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 }?.let { out.put("accuracy", it) }
                    // Bearing is normalized to [0, 360).
                    (map["bearing"] as? Number)?.toDouble()?.takeIf { it.isFinite() }?.let { out.put("bearing", ((it % 360) + 360) % 360) }
                    (map["speedMps"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 }?.let { out.put("speedMps", it) }
                    // A source outside PICKUP_SOURCES is omitted rather than passed through.
                    map["source"]?.toString()?.takeIf { it in PICKUP_SOURCES }?.let { out.put("source", it) }
                    // These flags are written only when true. An absent key means false.
                    if (map["adjustedByUser"] == true) out.put("adjustedByUser", true)
                    if (map["followedPassenger"] == true) out.put("followedPassenger", true)
                    (map["sequence"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 && it == floor(it) }?.let { out.put("sequence", it.toLong()) }
                    (map["deviceHash"] as? String)?.takeIf { it.isNotBlank() }?.let { out.put("deviceHash", it) }
                    return out
                }
                // Success handler for savePassengerPlace.
                private fun resolveSavedPassengerPlace(call: PluginCall, result: HttpsCallableResult) {
                    val payload = result.getData() as? Map<*, *>
                    val ret = JSObject()
                    // Unlike the other results, ok is passed through as sent and defaults to true
                    // only when absent.
                    ret.put("ok", payload?.get("ok") ?: true)
                    ret.put("placeId", payload?.get("placeId")?.toString() ?: "")
                    ret.put("replaced", payload?.get("replaced") == true)
                    call.resolve(ret)
                }
                // Failure handler for savePassengerPlace.
                private fun rejectPassengerPlaceSave(call: PluginCall, error: Exception) {
                    rejectRemote(call, "No pudimos guardar este lugar.", "PASSENGER_PLACE_SAVE_FAILED", error)
                }
}
