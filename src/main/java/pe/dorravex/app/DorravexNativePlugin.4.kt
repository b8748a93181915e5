package pe.dorravex.app

import android.Manifest
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult

@CapacitorPlugin(
    name = "DorravexNative",
    permissions = [
        Permission(alias = "location", strings = [
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ]),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])
    ]
)
class DorravexNativePlugin : Plugin() {

    // Missing policy fields fall back to the installed version.
    private fun getMobileReleasePolicy(
        call: PluginCall,
        track: String,
        installedVersionCode: Int,
        request: Task<HttpsCallableResult>
    ) {
        request.addOnSuccessListener { result ->
            val policy = result.data as? Map<*, *>
            // A non-map reply still resolves, with every field at its fallback, unlike account
            // state, which rejects.
            call.resolve(JSObject().apply {
                put("app", "passenger")
                put("track", track)
                put("installedVersionCode", installedVersionCode)
                put("installedVersionName", "0.13.28-field")
                put("status", policy?.get("status")?.toString() ?: "current")
                put("reason", policy?.get("reason")?.toString() ?: "current")
                // With no policy, minimum and latest both equal the installed code, so an
                // installed 57 yields 57, 57 and no update is signalled.
                put("minimumVersionCode", (policy?.get("minimumVersionCode") as? Number)?.toInt() ?: installedVersionCode)
                put("latestVersionCode", (policy?.get("latestVersionCode") as? Number)?.toInt() ?: installedVersionCode)
                put("latestVersionName", policy?.get("latestVersionName")?.toString() ?: "")
                (policy?.get("expiresAtMillis") as? Number)?.let { put("expiresAtMillis", it.toLong()) }
                put("recommendedMessage", policy?.get("recommendedMessage")?.toString() ?: "")
                put("requiredMessage", policy?.get("requiredMessage")?.toString() ?: "")
                put("distribution", "direct")
                put("downloadUrl", policy?.get("downloadUrl")?.toString() ?: "")
                put("fileName", policy?.get("fileName")?.toString() ?: "")
                put("sha256", policy?.get("sha256")?.toString() ?: "")
                // A missing size becomes 0 rather than being left out.
                put("bytes", (policy?.get("bytes") as? Number)?.toLong() ?: 0L)
                // The check time falls back to the device clock when the reply carries none.
                put("checkedAtMillis", (policy?.get("checkedAtMillis") as? Number)?.toLong() ?: System.currentTimeMillis())
            })
        }.addOnFailureListener { error: Exception ->
            call.reject("No pudimos comprobar esta versión.", "RELEASE_POLICY_FAILED", error)
        }
    }

    private fun getPassengerAccountState(call: PluginCall, request: Task<HttpsCallableResult>) {
        request.addOnSuccessListener { result ->
            val account = result.data as? Map<*, *>
            // Without a map there is no safe default for the account, so this rejects instead of
            // resolving with fallbacks.
            if (account == null) {
                call.reject("No pudimos revisar tu cuenta. Inténtalo nuevamente.", "PASSENGER_ACCOUNT_STATE_INVALID")
                return@addOnSuccessListener
            }
            call.resolve(JSObject().apply {
                // Comparing with true means only a boolean true counts; missing values, strings or
                // numbers all read as false.
                put("exists", account["exists"] == true)
                // Only null falls back; a present status of any type is passed through
                // unconverted.
                put("status", account["status"] ?: "not_registered")
                put("statusReason", account["statusReason"] ?: "")
                put("canUsePassengerApp", account["canUsePassengerApp"] == true)
                put("canCompleteRegistration", account["canCompleteRegistration"] == true)
                put("returning", account["returning"] == true)
                put("identityRequired", account["identityRequired"] == true)
                put("displayName", account["displayName"] ?: "")
                put("assistanceConsent", account["assistanceConsent"] == true)
                put("assistanceChoiceRecorded", account["assistanceChoiceRecorded"] == true)
                put("marketingConsent", account["marketingConsent"] == true)
                // The timestamp is passed through as received and only when present.
                account["statusUpdatedAtMillis"]?.let { put("statusUpdatedAtMillis", it) }
            })
        }.addOnFailureListener { error: Exception ->
            val code = (error as? FirebaseFunctionsException)?.code
            // An ended session gets its own code and message, separate from other failures,
            // including non-Functions exceptions.
            call.reject(
                if (code == FirebaseFunctionsException.Code.UNAUTHENTICATED) "Tu sesión terminó. Ingresa nuevamente."
                else "No pudimos revisar tu cuenta. Inténtalo nuevamente.",
                if (code == FirebaseFunctionsException.Code.UNAUTHENTICATED) "UNAUTHENTICATED"
                else "PASSENGER_ACCOUNT_STATE_UNAVAILABLE",
                error
            )
        }
    }

    private fun geocodePassengerDestination(call: PluginCall, request: Task<HttpsCallableResult>) {
        request.addOnSuccessListener { result ->
            val payload = result.data as? Map<*, *>
            val lat = (payload?.get("lat") as? Number)?.toDouble()
            val lng = (payload?.get("lng") as? Number)?.toDouble()
            val resolved = payload?.get("addressText")?.toString().orEmpty()
            // Both coordinates must be numeric and the address non-blank; 0.0 still counts as a
            // valid coordinate.
            if (lat == null || lng == null || resolved.isBlank()) {
                call.reject("No encontramos ese destino.", "DESTINATION_NOT_FOUND")
                return@addOnSuccessListener
            }
            call.resolve(JSObject().apply {
                put("lat", lat)
                put("lng", lng)
                put("addressText", resolved)
            })
        }.addOnFailureListener { error: Exception ->
            rejectRemote(call, "No fue posible buscar ese destino.", "DESTINATION_SEARCH_FAILED", error)
        }
    }

    private fun getMyReferralSummary(call: PluginCall, request: Task<HttpsCallableResult>) {
        request.addOnSuccessListener { result ->
            val payload = result.data as? Map<*, *>
            val campaign = payload?.get("campaign") as? Map<*, *>
            val referrals = JSArray()
            (payload?.get("referrals") as? List<*>)?.forEach { item ->
                val referral = item as? Map<*, *> ?: return@forEach
                referrals.put(JSObject().apply {
                    put("name", referral["name"]?.toString().orEmpty())
                    put("status", referral["status"]?.toString().orEmpty())
                })
            }
            call.resolve(JSObject().apply {
                put("code", payload?.get("code")?.toString().orEmpty())
                put("programStatus", payload?.get("programStatus")?.toString().orEmpty())
                put("sharingEnabled", payload?.get("sharingEnabled") == true)
                // Rewards stay in integer cents, and 0 stands for a missing campaign or field.
                put("passengerRewardCents", (campaign?.get("passengerRewardCents") as? Number)?.toInt() ?: 0)
                // An end time of 0 means the campaign gave none.
                put("campaignEndsAt", (campaign?.get("endsAt") as? Number)?.toLong() ?: 0L)
                put("passengerWindowDays", (campaign?.get("passengerQualificationWindowDays") as? Number)?.toInt() ?: 0)
                put("shareMessage", campaign?.get("passengerShareMessage")?.toString().orEmpty())
                put("referrals", referrals)
            })
        }.addOnFailureListener { error: Exception ->
            rejectRemote(call, "No pudimos cargar tu código. Inténtalo otra vez.", "REFERRAL_SUMMARY_FAILED", error)
        }
    }

    // A failed lookup still resolves, with an empty unit list.
    private fun getNearbyUnitsPreview(call: PluginCall, request: Task<HttpsCallableResult>) {
        request.addOnSuccessListener { result ->
            val payload = result.data as? Map<*, *>
            val units = JSArray()
            (payload?.get("units") as? List<*>)?.forEach { item ->
                val unit = item as? Map<*, *> ?: return@forEach
                // Units without a position map or without numeric lat and lng are dropped
                // silently; heading is optional and left out when absent.
                val position = unit["position"] as? Map<*, *> ?: return@forEach
                val lat = (position["lat"] as? Number)?.toDouble() ?: return@forEach
                val lng = (position["lng"] as? Number)?.toDouble() ?: return@forEach
                units.put(JSObject().apply {
                    put("serviceType", unit["serviceType"]?.toString().orEmpty())
                    put("position", JSObject().apply {
                        put("lat", lat)
                        put("lng", lng)
                    })
                    (unit["heading"] as? Number)?.let { put("heading", it.toDouble()) }
                })
            }
            call.resolve(JSObject().apply {
                // Only an explicit false marks the preview as failed, so a missing flag or a
                // non-map payload still reports ok as true.
                put("ok", payload?.get("ok") != false)
                put("radiusM", (payload?.get("radiusM") as? Number)?.toInt() ?: 0)
                put("checkedAt", (payload?.get("checkedAt") as? Number)?.toLong() ?: 0L)
                put("units", units)
            })
        }.addOnFailureListener { _: Exception ->
            call.resolve(JSObject().apply {
                put("ok", false)
                put("radiusM", 0)
                // On failure the check time is the device clock, while a successful reply that
                // lacks checkedAt reports 0.
                put("checkedAt", System.currentTimeMillis())
                put("units", JSArray())
            })
        }
    }

    // Remote values override the built-in defaults.
    private fun getOnboardingRuntimeConfig(call: PluginCall, request: Task<HttpsCallableResult>) {
        request.addOnSuccessListener { result ->
            val config = result.data as? Map<*, *>
            call.resolve(JSObject().apply {
                // Only null falls back here, so a present value of any type replaces the default.
                put("schemaVersion", config?.get("schemaVersion") ?: 1)
                // Unlike the text fields, the zoom must be numeric, and anything else falls back
                // to 15.75.
                put("passengerMapDefaultZoom", (config?.get("passengerMapDefaultZoom") as? Number)?.toDouble() ?: 15.75)
                put("supportPhone", config?.get("supportPhone") ?: "51900000000")
                put("supportWhatsAppUrl", config?.get("supportWhatsAppUrl") ?: "https://wa.me/51900000000")
                put("helpButtonLabel", config?.get("helpButtonLabel") ?: "¿Necesitas ayuda?")
                put("supportConversationLabel", config?.get("supportConversationLabel") ?: "Escribir a Soporte en la app")
                put("whatsappLabel", config?.get("whatsappLabel") ?: "WhatsApp")
                put(
                    "notificationRationale",
                    config?.get("notificationRationale")
                        ?: "Activa las notificaciones para avisarte cuando llegue tu conductor y ayudarte con tu registro."
                )
                put(
                    "whatsappMessageTemplate",
                    config?.get("whatsappMessageTemplate")
                        ?: "Hola, necesito ayuda con mi registro en Rutaviva (paso: {step})."
                )
            })
        }.addOnFailureListener { error: Exception ->
            rejectRemote(call, "No pudimos cargar la ayuda del registro.", "ONBOARDING_CONFIG_FAILED", error)
        }
    }
}
