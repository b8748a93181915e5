package pe.dorravex.app

import android.Manifest
import auth.SignInResult
import auth.UserCollisionException
import authimpl.SignInResultImpl
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.firebase.auth.FirebaseAuth
import firebase.FirebaseServices
import functions.CallableException
import functions.CallableResult
import java.util.Locale
import util.CallHelper

@CapacitorPlugin(
    name = "DorravexNative",
    permissions = [
        Permission(alias = "location", strings = [
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ]),
        Permission(alias = "notifications", strings = [
            Manifest.permission.POST_NOTIFICATIONS,
        ]),
    ],
)
class DorravexNativePlugin : Plugin() {
    private val PICKUP_SOURCES = setOf("gps", "pin", "place")

    private fun callIdentityFunction(
        call: PluginCall,
        name: String,
        payload: Map<String, Any?>,
    ) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().f == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        CallHelper.call(FirebaseServices.functions().callable(name), payload)
            .addOnSuccessListener { result ->
                val data = result.data as? Map<*, *> ?: emptyMap<Any?, Any?>()
                val response = JSObject()
                // Lists are returned as arrays of strings; nested maps are left out.
                for ((key, value) in data) {
                    if (key !is String) continue
                    when (value) {
                        is List<*> -> {
                            val array = JSArray()
                            // Null list items stay null instead of becoming the text "null".
                            for (item in value) array.put(item?.toString())
                            response.c(array, key)
                        }
                        is Map<*, *> -> continue
                        else -> response.c(value, key)
                    }
                }
                call.resolve(response)
            }
            .addOnFailureListener {
                rejectRemote(call, "No pudimos confirmar tu identidad. Inténtalo otra vez.", "IDENTITY_FAILED", it)
            }
    }

    private fun callablePoint(value: JSObject?): Map<String, Any>? {
        // Returns null when either coordinate is missing or not finite. The NaN default also
        // catches non-numeric values.
        if (value == null || !value.has("lat") || !value.has("lng")) return null
        val latitude = value.optDouble("lat", Double.NaN)
        val longitude = value.optDouble("lng", Double.NaN)
        if (!latitude.isFinite() || !longitude.isFinite()) return null

        val payload = mutableMapOf<String, Any>("lat" to latitude, "lng" to longitude)
        val addressText = value.optString("addressText").trim()
        if (addressText.isNotEmpty()) payload["addressText"] = addressText
        val reference = value.optString("reference").trim()
        if (reference.isNotEmpty()) payload["reference"] = reference
        // Accuracy is sent only when finite and within 0 to 5000 inclusive. A value of 5000.1 is
        // silently omitted.
        value.optDouble("accuracy", Double.NaN).takeIf { it.isFinite() && it in 0.0..5_000.0 }?.let {
            payload["accuracy"] = it
        }
        val source = value.optString("source").trim()
        // A source outside PICKUP_SOURCES is dropped, not rejected.
        if (source in PICKUP_SOURCES) payload["source"] = source
        // The flag is sent only when true. False and absent look the same to the function.
        if (value.optBoolean("adjustedByUser", false)) payload["adjustedByUser"] = true
        return payload
    }

    private fun callChangeRideDestination(call: PluginCall, rideId: String, protectedPayload: Map<String, Any?>) {
        CallHelper.call(FirebaseServices.functions().callable("changeRideDestination"), protectedPayload)
            .addOnSuccessListener { result ->
                val data = result.data as? Map<*, *>
                call.resolve(JSObject().apply {
                    // A missing response or missing "ok" counts as success. Only a literal false
                    // yields false.
                    put("ok", data?.get("ok") != false)
                    put("rideId", data?.get("rideId")?.toString() ?: rideId)
                    // A missing or non-numeric fare resolves as 0.0.
                    put("fareAmount", (data?.get("fareAmount") as? Number)?.toDouble() ?: 0.0)
                })
            }
            .addOnFailureListener { error ->
                val functionError = error as? CallableException
                // The remote code's enum name becomes lower-case with hyphens, so
                // FAILED_PRECONDITION reaches JS as "failed-precondition". Errors that are not a
                // CallableException get the upper-case fallback instead, so callers can see both
                // styles.
                val code = functionError?.code
                    ?.name
                    ?.lowercase(Locale.ROOT)
                    ?.replace('_', '-')
                    ?: "DESTINATION_CHANGE_FAILED"
                // Only entries with String keys and non-null values are copied from the remote
                // details. Anything else is dropped.
                val details = JSObject()
                (functionError?.details as? Map<*, *>)?.forEach { (key, value) ->
                    if (key is String && value != null) details.c(value, key)
                }
                rejectRemote(call, "No fue posible cambiar el destino.", code, error, details)
            }
    }

    private fun callChangeRidePickup(call: PluginCall, rideId: String, protectedPayload: Map<String, Any?>) {
        CallHelper.call(FirebaseServices.functions().callable("changeRidePickup"), protectedPayload)
            .addOnSuccessListener { result ->
                val data = result.data as? Map<*, *>
                call.resolve(JSObject().apply {
                    put("ok", data?.get("ok") != false)
                    put("rideId", data?.get("rideId")?.toString() ?: rideId)
                    put("fareAmount", (data?.get("fareAmount") as? Number)?.toDouble() ?: 0.0)
                })
            }
            .addOnFailureListener { error ->
                val functionError = error as? CallableException
                // Same mapping as for destination changes. The fallback here is
                // PICKUP_CHANGE_FAILED.
                val code = functionError?.code
                    ?.name
                    ?.lowercase(Locale.ROOT)
                    ?.replace('_', '-')
                    ?: "PICKUP_CHANGE_FAILED"
                val details = JSObject()
                (functionError?.details as? Map<*, *>)?.forEach { (key, value) ->
                    if (key is String && value != null) details.c(value, key)
                }
                rejectRemote(call, "No fue posible cambiar el punto de recojo.", code, error, details)
            }
    }

    private fun resolvePassengerAvailability(call: PluginCall, serviceType: String, result: CallableResult) {
        val data = result.data as? Map<*, *>
        call.resolve(JSObject().apply {
            put("ok", data?.get("ok") != false)
            put("serviceType", data?.get("serviceType")?.toString() ?: serviceType)
            // Only a literal true counts as available.
            put("available", data?.get("available") == true)
            // Fractional counts are truncated, so 2.9 becomes 2. Missing values become 0.
            b((data?.get("nearbyCount") as? Number)?.toInt() ?: 0, "nearbyCount")
            b((data?.get("radiusM") as? Number)?.toInt() ?: 0, "radiusM")
            // A missing timestamp resolves as 0.
            put("checkedAt", (data?.get("checkedAt") as? Number)?.toLong() ?: 0L)
        })
    }

    private fun rejectPassengerAvailability(call: PluginCall, error: Exception) {
        rejectRemote(
            call,
            "No fue posible comprobar conductores cercanos.",
            "PASSENGER_AVAILABILITY_FAILED",
            error,
        )
    }

    private fun resolvePhoneRegistrationAvailability(call: PluginCall, result: CallableResult) {
        val data = result.data as? Map<*, *>
        call.resolve(JSObject().apply {
            // "ok" is passed through as the server sent it, without being coerced to a boolean as
            // in the other responses.
            c(data?.get("ok") ?: true, "ok")
            put("status", data?.get("status")?.toString() ?: "")
            put("available", data?.get("available") == true)
            put("signInWith", data?.get("signInWith")?.toString() ?: "")
        })
    }

    private fun rejectPhoneRegistrationAvailability(call: PluginCall, error: Exception) {
        rejectRemote(
            call,
            "No pudimos revisar este número.",
            "PHONE_AVAILABILITY_FAILED",
            error,
        )
    }

    private fun callCompleteRideEarly(call: PluginCall, rideId: String, protectedPayload: Map<String, Any?>) {
        CallHelper.call(FirebaseServices.functions().callable("completeRideEarly"), protectedPayload)
            .addOnSuccessListener { result ->
                val data = result.data as? Map<*, *>
                call.resolve(JSObject().apply {
                    put("ok", data?.get("ok") != false)
                    put("rideId", data?.get("rideId")?.toString() ?: rideId)
                    // A missing status is reported as "completed".
                    put("status", data?.get("status")?.toString() ?: "completed")
                    (data?.get("completedEarly") as? Boolean)?.let { put("completedEarly", it) }
                    (data?.get("completionClassification")?.toString())
                        ?.takeIf { it.isNotBlank() && it != "null" }
                        ?.let { put("completionClassification", it) }
                })
            }
            .addOnFailureListener {
                rejectRemote(
                    call,
                    "No fue posible terminar el viaje.",
                    "EARLY_COMPLETION_FAILED",
                    it,
                )
            }
    }

    private fun finishPassengerAccountCreation(call: PluginCall, result: SignInResult) {
        // This cast assumes the SignInResultImpl implementation. Any other SignInResult throws
        // here.
        val account = (result as SignInResultImpl).user
        if (account == null) {
            call.reject("No fue posible crear la cuenta.", "ACCOUNT_CREATION_FAILED", null, null)
            return
        }
        // The account already exists at this point. A verification failure is reported separately
        // so callers do not retry creation.
        sendDorravexEmailVerification(
            account,
            { call.resolve(firebaseStatus()) },
            {
                call.reject(
                    "La cuenta se creó, pero no pudimos enviar la verificación.",
                    "EMAIL_VERIFICATION_FAILED",
                    it,
                    null,
                )
            },
        )
    }

    private fun rejectPassengerAccountCreation(call: PluginCall, error: Exception) {
        // A collision gets its own code so the UI can steer the user to sign in instead.
        if (error is UserCollisionException) call.reject("Este correo ya tiene una cuenta Rutavia. Ingresa con tu contraseña o usa Google.", "ACCOUNT_ALREADY_EXISTS", error, null)
        else call.reject("No fue posible crear la cuenta.", "ACCOUNT_CREATION_FAILED", error, null)
    }

    private fun rideShareLinkResponse(data: Map<*, *>?): JSObject =
        JSObject().apply {
            put("ok", data?.get("ok") != false)
            put("url", data?.get("url")?.toString() ?: "")
        }

    private fun resolveSupportTicket(call: PluginCall, result: CallableResult) {
        val data = result.data as? Map<*, *>
        call.resolve(JSObject().apply {
            put("ok", data?.get("ok") != false)
            // A missing ticket id resolves as an empty string.
            put("ticketId", data?.get("ticketId")?.toString().orEmpty())
            put("reused", data?.get("reused") == true)
        })
    }

    private fun rejectSupportTicket(call: PluginCall, error: Exception) {
        rejectRemote(call, "No fue posible crear la consulta.", "SUPPORT_CREATE_FAILED", error)
    }
}
