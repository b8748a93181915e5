package pe.dorravex.app

import android.Manifest
import cloud.CloudFunctions
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.android.gms.common.api.ResolvableApiException
import functions.FunctionsErrorCode
import functions.FunctionsException
import functions.TaskResult
import pluginsupport.PluginHelper
import remote.FunctionsCallHelper
import java.util.Locale

@CapacitorPlugin(
    name = "DorravexNative",
    permissions = [
        Permission(
            alias = "location",
            strings = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION]
        ),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])
    ]
)
class DorravexNativePlugin : Plugin() {
    private val LOCATION_SETTINGS_REQUEST_CODE = 7220

    /**
     * Only for these codes is the server's own message shown to the user. All other codes get the
     * fixed per-call message.
     */
    private val userFacingFunctionCodes = setOf(
            FunctionsErrorCode.FAILED_PRECONDITION,
            FunctionsErrorCode.ALREADY_EXISTS,
            FunctionsErrorCode.RESOURCE_EXHAUSTED,
            FunctionsErrorCode.DEADLINE_EXCEEDED,
            FunctionsErrorCode.INVALID_ARGUMENT,
            FunctionsErrorCode.OUT_OF_RANGE,
            FunctionsErrorCode.ABORTED,
            FunctionsErrorCode.DATA_LOSS
        )

    @PluginMethod
    fun promptLocationSettings(call: PluginCall) {
        requestLocationSettings(false)
            .addOnSuccessListener { _ ->
                val payload = JSObject()
                payload.put("enabled", true)
                payload.put("prompted", false)
                call.resolve(payload)
            }
            .addOnFailureListener { error: Exception ->
                val apiException = error as? ResolvableApiException
                val activity = activity
                val prompted = if (apiException != null && activity != null) {
                    // startResolutionForResult can throw, so prompted is true only when the
                    // settings dialog was actually launched. enabled stays false either way
                    // because the dialog's outcome is not awaited here.
                    runCatching { apiException.status.startResolutionForResult(activity, LOCATION_SETTINGS_REQUEST_CODE) }.isSuccess
                } else {
                    false
                }
                val payload = JSObject()
                payload.put("enabled", false)
                payload.put("prompted", prompted)
                call.resolve(payload)
            }
    }

    // Only finite capture timings within range are forwarded.
    private fun putCaptureClock(map: MutableMap<String, Any>, ageMs: Double?, deviceNowMs: Double?) {
        // Age is kept only within 0..600000 ms. toLong truncates the fraction, so 1234.9 is sent
        // as 1234.
        ageMs?.takeIf { it.isFinite() && it >= 0.0 && it <= 600000.0 }?.let { map["ageMs"] = it.toLong() }
        // Zero, negative, NaN and infinite device clocks are dropped rather than sent.
        deviceNowMs?.takeIf { it.isFinite() && it > 0.0 }?.let { map["deviceNowMs"] = it.toLong() }
    }

    @PluginMethod
    fun quotePassengerFare(call: PluginCall) {
        // A null result ends the method here, and this method neither resolves nor rejects the
        // call in that case.
        val protectedPayload = withProtectedMobileRequest(call.data) ?: return
        FunctionsCallHelper.call(CloudFunctions.instance().callable("quoteFare"), protectedPayload)
            .addOnSuccessListener { result: TaskResult ->
                val map = result.value as? Map<String, Any?>
                val payload = JSObject()
                // The result is false only when the server explicitly returns ok == false. A
                // missing map or a missing key counts as success.
                payload.put("ok", !(map?.get("ok") == false))
                payload.put("quoteId", map?.get("quoteId")?.toString() ?: "")
                // A missing expiresAt becomes 0, as does a missing fareAmount.
                payload.put("expiresAt", (map?.get("expiresAt") as? Number)?.toLong() ?: 0L)
                payload.put("fareAmount", (map?.get("fareAmount") as? Number)?.toDouble() ?: 0.0)
                (map?.get("distanceKm") as? Number)?.let { payload.put("distanceKm", it.toDouble()) }
                (map?.get("durationMin") as? Number)?.let { payload.b(it.toInt(), "durationMin") }
                map?.get("fareMethod")?.let { payload.put("fareMethod", it.toString()) }
                call.resolve(payload)
            }
            .addOnFailureListener {
                rejectRemote(call, "No fue posible calcular la tarifa.", "FARE_QUOTE_FAILED", it)
            }
    }

    @PluginMethod
    fun quotePassengerDestinationChange(call: PluginCall) {
        // The caller's rideId is read up front so the result can fall back to it when the server
        // omits rideId. It is empty when the caller passed none.
        val backendRideId = call.getString("rideId").orEmpty()
        val requestPayload = withProtectedMobileRequest(call.data) ?: return
        withOperationalDevicePayload(requestPayload) { protectedPayload: Map<String, Any?> ->
            FunctionsCallHelper.call(CloudFunctions.instance().callable("quoteDestinationChange"), protectedPayload)
                .addOnSuccessListener { result: TaskResult ->
                    val map = result.value as? Map<String, Any?>
                    val payload = JSObject()
                    payload.put("ok", !(map?.get("ok") == false))
                    payload.put("rideId", map?.get("rideId")?.toString() ?: backendRideId)
                    payload.put("currentFareAmount", (map?.get("currentFareAmount") as? Number)?.toDouble() ?: 0.0)
                    payload.put("quotedFareAmount", (map?.get("quotedFareAmount") as? Number)?.toDouble() ?: 0.0)
                    payload.put("fareAmount", (map?.get("fareAmount") as? Number)?.toDouble() ?: 0.0)
                    payload.put("surchargeTotal", (map?.get("surchargeTotal") as? Number)?.toDouble() ?: 0.0)
                    payload.put("distanceKm", (map?.get("distanceKm") as? Number)?.toDouble() ?: 0.0)
                    call.resolve(payload)
                }
                .addOnFailureListener {
                    rejectRemote(call, "No fue posible calcular el nuevo importe.", "DESTINATION_QUOTE_FAILED", it)
                }
        }
    }

    @PluginMethod
    fun quotePassengerPickupChange(call: PluginCall) {
        val backendRideId = call.getString("rideId").orEmpty()
        val requestPayload = withProtectedMobileRequest(call.data) ?: return
        withOperationalDevicePayload(requestPayload) { protectedPayload: Map<String, Any?> ->
            FunctionsCallHelper.call(CloudFunctions.instance().callable("quotePickupChange"), protectedPayload)
                .addOnSuccessListener { result: TaskResult ->
                    val map = result.value as? Map<String, Any?>
                    val payload = JSObject()
                    payload.put("ok", !(map?.get("ok") == false))
                    payload.put("rideId", map?.get("rideId")?.toString() ?: backendRideId)
                    payload.put("currentFareAmount", (map?.get("currentFareAmount") as? Number)?.toDouble() ?: 0.0)
                    payload.put("fareAmount", (map?.get("fareAmount") as? Number)?.toDouble() ?: 0.0)
                    payload.put("distanceFromCurrentPickupM", (map?.get("distanceFromCurrentPickupM") as? Number)?.toDouble() ?: 0.0)
                    call.resolve(payload)
                }
                .addOnFailureListener {
                    // Unlike the other quote calls, the reject code here is the Functions code,
                    // lowercased and hyphenated (FAILED_PRECONDITION becomes
                    // "failed-precondition"). The fixed code is used only when the error is not a
                    // FunctionsException.
                    val code = (it as? FunctionsException)?.code?.name?.lowercase(Locale.ROOT)?.replace('_', '-') ?: "PICKUP_QUOTE_FAILED"
                    rejectRemote(call, "No fue posible calcular el importe desde tu nuevo punto.", code, it)
                }
        }
    }

    @PluginMethod
    fun recordContactConsent(call: PluginCall) {
        val payload = withProtectedMobileRequest(call.data) ?: return
        FunctionsCallHelper.call(CloudFunctions.instance().callable("recordContactConsent"), payload)
            .addOnSuccessListener { _ -> PluginHelper.resolveFlag(call, "ok", true) }
            .addOnFailureListener {
                rejectRemote(call, "No pudimos guardar tu autorizaci\u00f3n de contacto.", "CONTACT_CONSENT_FAILED", it)
            }
    }

    @PluginMethod
    fun refreshFirebaseUser(call: PluginCall) {
        user()?.let { currentUser ->
            currentUser.reload()
                .addOnSuccessListener {
                    // The status is resolved whether or not the token refresh succeeds. Only a
                    // reload failure rejects the call.
                    currentUser.refresh()
                        .addOnCompleteListener {
                            call.resolve(firebaseStatus())
                        }
                }
                .addOnFailureListener {
                    call.reject("No fue posible actualizar tu cuenta.", "USER_REFRESH_FAILED", it, null)
                }
            // This return keeps a signed-in user from also reaching the no-session reject below.
            return
        }
        call.reject("No hay sesi\u00f3n activa.", "FIREBASE_NO_SESSION", null, null)
    }

    @PluginMethod
    fun registerPassengerProfile(call: PluginCall) {
        val currentUser = user()
        // The session is checked before the backend call so that the refresh after registration
        // always has a user.
        if (currentUser == null) {
            call.reject("No hay sesi\u00f3n activa.", "FIREBASE_NO_SESSION", null, null)
            return
        }
        val payload = withProtectedMobileRequest(call.data) ?: return
        FunctionsCallHelper.call(CloudFunctions.instance().callable("registerPassengerProfile"), payload)
            .addOnSuccessListener { result: TaskResult ->
                currentUser.refresh()
                    .addOnCompleteListener { _ ->
                        val resultMap = result.value as? Map<String, Any?>
                        val status = JSObject()
                        status.put("ok", !(resultMap?.get("ok") == false))
                        // A missing status is reported as "active".
                        status.put("status", resultMap?.get("status")?.toString() ?: "active")
                        call.resolve(status)
                    }
            }
            .addOnFailureListener {
                rejectRemote(call, "No fue posible completar el registro.", "PASSENGER_REGISTRATION_FAILED", it)
            }
    }

    // Shows the server's own message only for user-facing function error codes.
    private fun rejectRemote(call: PluginCall, message: String, code: String, error: Exception, data: JSObject? = null) {
        // A caller-supplied details object is filled in place rather than copied.
        val details = data ?: JSObject()
        val functionsError = error as? FunctionsException
        if (functionsError != null) {
            details.put("functionsCode", functionsError.code.name.lowercase(Locale.ROOT).replace('_', '-'))
        }
        // The network flag is added alongside functionsCode, so both can appear together.
        if (isNetworkFailure(error)) {
            details.put("network", true)
        }
        val serverMessage = functionsError
            ?.takeIf { userFacingFunctionCodes.contains(it.code) }
            ?.message
            ?.trim()
            ?: ""
        // A blank message, or one that only repeats the code name in any case (such as "aborted"
        // for ABORTED), falls back to the caller's message. When the error is not a
        // FunctionsException, serverMessage is already empty.
        if (!serverMessage.isBlank() && !serverMessage.equals(functionsError?.code?.name, ignoreCase = true)) {
            details.put("serverMessage", true)
            call.reject(serverMessage, code, error, details)
            return
        }
        call.reject(message, code, error, details)
    }

    @PluginMethod
    fun reportOnboardingEvent(call: PluginCall) {
        val protectedPayload = withProtectedMobileRequest(call.data) ?: return
        FunctionsCallHelper.call(CloudFunctions.instance().callable("reportOnboardingEvent"), protectedPayload)
            .addOnSuccessListener { _ -> PluginHelper.resolveFlag(call, "ok", true) }
            .addOnFailureListener {
                // This call rejects directly instead of through rejectRemote, so it never exposes
                // a server message, functionsCode or network flag. The same applies to the
                // route-preview failure.
                call.reject("No pudimos guardar el avance.", "ONBOARDING_EVENT_FAILED", it, null)
            }
    }

    @PluginMethod
    fun reportOnboardingHelpRequest(call: PluginCall) {
        val protectedPayload = withProtectedMobileRequest(call.data) ?: return
        FunctionsCallHelper.call(CloudFunctions.instance().callable("reportOnboardingHelpRequest"), protectedPayload)
            .addOnSuccessListener { _ -> PluginHelper.resolveFlag(call, "ok", true) }
            .addOnFailureListener {
                rejectRemote(call, "No pudimos registrar tu pedido de ayuda.", "ONBOARDING_HELP_FAILED", it)
            }
    }

    @PluginMethod
    fun previewPassengerRoute(call: PluginCall) {
        val backendRequest = call.data
        val backendStops = backendRequest?.optJSONArray("stops")
        // At least two stops (pickup and destination) are required before any backend call is
        // made. A missing array is rejected the same way.
        if (backendStops == null || backendStops.length() < 2) {
            call.reject("Selecciona el punto de recogida y el destino para ver la ruta.", "ROUTE_POINTS_REQUIRED", null, null)
            return
        }
        val protectedPayload = withProtectedMobileRequest(backendRequest) ?: return
        FunctionsCallHelper.call(CloudFunctions.instance().callable("getRoadRoute"), protectedPayload)
            .addOnSuccessListener { result: TaskResult ->
                val map = result.value as? Map<String, Any?>
                val polylineResult = map?.get("encodedPolyline")?.toString() ?: ""
                // A successful call with no polyline is still rejected, because there is nothing
                // to draw.
                if (polylineResult.isBlank()) {
                    call.reject("No pudimos dibujar esta ruta.", "ROUTE_PREVIEW_EMPTY", null, null)
                    return@addOnSuccessListener
                }
                val payload = JSObject()
                payload.put("ok", !(map?.get("ok") == false))
                payload.put("encodedPolyline", polylineResult)
                payload.put("distanceKm", (map?.get("distanceKm") as? Number)?.toDouble() ?: 0.0)
                payload.b((map?.get("durationMin") as? Number)?.toInt() ?: 0, "durationMin")
                payload.put("generatedAt", (map?.get("generatedAt") as? Number)?.toLong() ?: 0L)
                call.resolve(payload)
            }
            .addOnFailureListener {
                call.reject("No pudimos dibujar esta ruta en este momento.", "ROUTE_PREVIEW_FAILED", it, null)
            }
    }

}
