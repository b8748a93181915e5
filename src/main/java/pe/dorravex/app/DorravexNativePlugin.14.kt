package pe.dorravex.app

import activityresult.ResultLauncher
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.WorkSource
import androidx.fragment.app.h0_2
import apicalls.ApiCallBody
import callables.CallableTasks
import callbacks.ResultCallback
import cloud.FunctionsProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.l_2
import compat.ContextPermissions
import java.net.URLEncoder
import java.util.Locale
import java.util.regex.Pattern
import locationapi.LocationApis
import locationapi.SettingsApiClient
import locationsettings.SettingsCheckRequest
import media.PhotoPickerCallback
import app.passenger.support.FailureCallbackSet
import app.passenger.support.LocationTracker
import pluginsupport.LocationTrackerRunnable
import app.passenger.support.PluginCallFunction
import app.passenger.support.PluginDispatcher
import pluginsupport.PrecisePositionCallback
import app.passenger.support.PushTokenRegistrar
import app.passenger.support.SimpleFailureCallback
import app.passenger.support.SuccessDispatcher
import app.passenger.support.UpdateDownloader
import results.ResultMapper

// Capacitor plugin for the passenger app: location reads, push registration, update downloads,
// external links, support messaging, photo capture and ride quotes.
@CapacitorPlugin(
    name = "DorravexNative",
    permissions = [
        Permission(alias = "location", strings = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION]),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
    ]
)
class DorravexNativePlugin : Plugin() {
    /**
     * Stays null until load runs.
     */
    private var passengerPhotoPickerLauncher: ResultLauncher? = null

    @PluginMethod
    fun getPrecisePosition(call: PluginCall) {
        val previewMode = ContextPermissions.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarsePreviewMode = ContextPermissions.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val serviceEnabled = runCatching {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            when {
                // A missing LocationManager, or any exception while querying it, counts as
                // enabled. The tracker then gets a chance to run instead of the call being
                // rejected on an unknown state.
                locationManager == null -> true
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> locationManager.isLocationEnabled
                else -> locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }
        }.getOrDefault(true)
        // Permission is checked before the service switch, so a user with neither permission sees
        // the permission message even if location is also off.
        val deniedCode = when {
            !previewMode && !coarsePreviewMode -> "LOCATION_PERMISSION_DENIED"
            !serviceEnabled -> "LOCATION_DISABLED"
            else -> null
        }

        if (deniedCode == "LOCATION_PERMISSION_DENIED") {
            call.reject("Activa tu ubicaci\u00f3n para confirmar el recojo.", "LOCATION_PERMISSION_DENIED", null, null)
            return
        }
        if (deniedCode == "LOCATION_DISABLED") {
            call.reject("Enciende la ubicaci\u00f3n de tu celular.", "LOCATION_DISABLED", null, null)
            return
        }

        // Approximate mode applies only when fine permission is missing but coarse is granted.
        // When fine is granted, the coarse result is ignored.
        val useApproximate = !previewMode && coarsePreviewMode
        // Clamped to 5–100 metres. For example, 2 becomes 5 and 500 becomes 100. A missing, NaN or
        // infinite value falls back to 15.
        val target = call.getDouble("targetAccuracyM", null)?.takeUnless { it.isNaN() || it.isInfinite() }
            ?.coerceIn(5.0, 100.0) ?: 15.0
        // Clamped to 1–20 s, then truncated toward zero. For example, 30000 becomes 20000 and
        // 1500.9 becomes 1500. The default is 8000.
        val timeoutMs = call.getDouble("timeoutMs", null)?.takeUnless { it.isNaN() || it.isInfinite() }
            ?.coerceIn(1_000.0, 20_000.0)?.toLong() ?: 8_000L
        // Clamped to 0–300000 ms, where 0 allows no cached fix. The default is 10000.
        val maxAgeMs = call.getDouble("maxAgeMs", null)?.takeUnless { it.isNaN() || it.isInfinite() }
            ?.coerceIn(0.0, 300_000.0)?.toLong() ?: 10_000L
        val tracker = LocationTracker(context, target, timeoutMs, maxAgeMs, useApproximate, PrecisePositionCallback(call, useApproximate))
        // The tracker starts on its own handler thread.
        tracker.handler.post(LocationTrackerRunnable(tracker, 1))
    }

    @PluginMethod
    fun getPushRegistration(call: PluginCall) {
        if (!requireFirebase(call)) return
        PushTokenRegistrar.ensureInstallationId(context).addOnSuccessListener(SuccessDispatcher(PluginDispatcher(call, 4), 1)).addOnFailureListener(SimpleFailureCallback(call, 5))
    }

    @PluginMethod
    fun getRideParticipantCard(call: PluginCall) =
        invokeSimpleRideCallable(call, "getRideParticipantCard", callback = ResultMapper(3))

    @PluginMethod
    fun getUpdateDownloadState(call: PluginCall) {
        // Play builds never query the downloader and always report an idle state, with downloadId
        // -1 and no install permission needed.
        if (isPlayDistribution()) {
            call.resolve(
                JSObject().apply {
                    put("state", "idle")
                    b(0, "progress")
                    b(0, "downloadedBytes")
                    b(0, "totalBytes")
                    b(-1, "downloadId")
                    put("fileName", "")
                    put("canInstall", false)
                    put("permissionRequired", false)
                    put("error", "")
                }
            )
            return
        }
        runCatching { UpdateDownloader.currentState(activity) }
            .onSuccess { call.resolve(updateStateJson(it)) }
            .onFailure {
                // reject takes an Exception, so a non-Exception Throwable is wrapped rather than
                // dropped.
                call.reject("No pudimos consultar la descarga.", "UPDATE_STATE_FAILED", it as? Exception ?: Exception(it), null)
            }
    }

    override fun handleOnDestroy() {
        // Listeners are stopped before the base teardown, so none keep delivering to a destroyed
        // plugin.
        stopActiveRideListener()
        stopRideMessagesListener()
        stopSupportTicketsListener()
        stopSupportMessagesListener()
        super.handleOnDestroy()
    }

    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        // Runs after the base handler, for pushes tapped while the app is already running.
        emitPushAction(intent)
    }

    override fun load() {
        super.load()
        listenTripLocationStops()
        // Registered once during load, so the launcher exists before any gallery request.
        passengerPhotoPickerLauncher = bridge.f(PhotoPickerCallback(this, 24), h0_2(1))
        // Handles a push action that launched the app cold. Later pushes arrive through
        // handleOnNewIntent.
        emitPushAction(activity.intent)
    }

    @PluginMethod
    fun markRideMessagesRead(call: PluginCall) = invokeSimpleRideCallable(call, "markRideMessagesRead")

    @PluginMethod
    fun markSupportTicketRead(call: PluginCall) = invokeSupportCallable(call, "markTicketRead", false)

    @PluginMethod
    fun openAppSettings(call: PluginCall) {
        try {
            context.startActivity(
                Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null)
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // Resolves as soon as the settings screen is started, not when the user comes back.
            call.resolve(JSObject().apply { put("opened", true) })
        } catch (e: Exception) {
            call.reject("No pudimos abrir los ajustes de tu celular.", "SETTINGS_UNAVAILABLE", e, null)
        }
    }

    @PluginMethod
    fun openDownloadedUpdateInstaller(call: PluginCall) {
        // Play builds send the user to the store listing instead of a sideloaded installer.
        if (isPlayDistribution()) {
            openPlayStoreListing(call)
            return
        }
        runCatching { UpdateDownloader.openInstaller(activity) }
            .onSuccess { call.resolve(updateStateJson(it)) }
            .onFailure {
                // An IllegalArgumentException message is shown to the user as is. The exception is
                // blank or "Failed requirement." when Kotlin's require() fails without a lazy
                // message, and then the generic installer text is used instead.
                call.reject(
                    (it as? IllegalArgumentException)?.message?.takeUnless { message -> message.isBlank() || message == "Failed requirement." }
                        ?: "No pudimos abrir el instalador de Android. Vuelve a intentarlo o usa la descarga alternativa.",
                    "UPDATE_INSTALLER_FAILED",
                    it as? Exception ?: Exception(it),
                    null
                )
            }
    }

    @PluginMethod
    fun openExternalUrl(call: PluginCall) {
        val rawUrl = call.getString("url", null).orEmpty().trim()
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull()
        // The link is accepted only with scheme exactly "https" and host equal to
        // "transit.example", ignoring case. Subdomains, other hosts and unparseable input all
        // reach this rejection.
        if (uri?.scheme != "https" || uri?.host?.lowercase(Locale.ROOT) != "transit.example") {
            call.reject("El enlace no es válido.", "INVALID_EXTERNAL_URL", null, null)
            return
        }
        try {
            // Opens the link as a Custom Tab through a plain VIEW intent with the Custom Tabs extras.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val extras = Bundle()
            // The Custom Tabs protocol keys on this extra's presence, so it is put even with a
            // null binder. Without it browsers treat the intent as a plain VIEW.
            extras.putBinder("android.support.customtabs.extra.SESSION", null)
            intent.putExtras(extras)
            // The Long literal is narrowed with toInt, which keeps all 32 ARGB bits, including the
            // opaque alpha byte.
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xFF0B4A34.toInt())
            // A value of 1 asks the browser to show the page title in the toolbar.
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
            activity.startActivity(intent)
            call.resolve(JSObject().apply { put("opened", true) })
        } catch (e: Exception) {
            call.reject("No encontramos un navegador compatible.", "BROWSER_UNAVAILABLE", e, null)
        }
    }

    @PluginMethod
    fun openSupportWhatsApp(call: PluginCall) {
        val message = call.getString("message", null).orEmpty().trim().ifEmpty { "Hola, necesito ayuda con Rutalia." }
        val requestedNumberUrl = call.getString("url", null).orEmpty().trim()
        // The number must be "51" followed by exactly nine digits, with no path or query. Any
        // other URL is replaced by the fixed fallback number.
        val trustedWhatsAppNumberUrl = Pattern.compile("^https://wa\\.me/51\\d{9}$")
        val numberUrl = requestedNumberUrl.takeIf { trustedWhatsAppNumberUrl.matcher(it).matches() }
            ?: "https://wa.me/51900000000"
        // Form encoding turns spaces into "+" and escapes "?", "&" and "#", so the message cannot
        // break out of the text parameter.
        val encodedMessage = URLEncoder.encode(message, "UTF-8")
        val uri = Uri.parse("$numberUrl?text=$encodedMessage")
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            call.resolve(JSObject().apply { put("opened", true) })
        } catch (e: Exception) {
            call.reject("No encontramos WhatsApp o un navegador compatible.", "WHATSAPP_UNAVAILABLE", e, null)
        }
    }

    @PluginMethod
    fun passengerTripLocationState(call: PluginCall) {
        val rideId = call.getString("rideId", null).orEmpty().trim()
        val activeRideId = PassengerTripLocationService.currentRideId
        call.resolve(
            JSObject().apply {
                put(
                    "running",
                    activeRideId != null && (rideId.isEmpty() || activeRideId == rideId)
                )
            }
        )
    }

    @PluginMethod
    fun pickAndUploadPassengerPhoto(call: PluginCall) {
        if (!requireFirebase(call)) {
            return
        }
        // Firebase must be ready before the signed-in user can be read, hence this order of
        // checks.
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        // The source is trimmed and lower-cased, so "Gallery " selects the gallery. Anything else
        // is rejected.
        when (call.getString("source", null).orEmpty().trim().lowercase(Locale.ROOT)) {
            "gallery" ->
                openPassengerPhotoPicker(call)
            "camera" ->
                openPassengerCamera(call)
            else -> call.reject("Elige cámara o galería.", "INVALID_PHOTO_SOURCE", null, null)
        }
    }

    @PluginMethod
    fun postSupportMessage(call: PluginCall) = invokeSupportCallable(call, "postTicketMessage", true)

    @PluginMethod
    fun previewPassengerRoute(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val origin = callablePoint(call.getObject("origin", null))
        val destination = callablePoint(call.getObject("destination", null))
        if (origin == null || destination == null) {
            call.reject("Confirma el punto de recojo y el destino.", "INVALID_ROUTE_PREVIEW", null, null)
            return
        }
        val payload = buildMap<String, Any> {
            put("origin", origin)
            put("destination", destination)
            // The rideId is optional. A blank value is left out, and a long one is cut to its
            // first 80 characters.
            call.getString("rideId", null)?.trim()?.takeIf { it.isNotEmpty() }?.let { put("rideId", it.take(80)) }
        }
        CallableTasks.call(FunctionsProvider.instance().callable("previewPassengerRoute"), payload)
            .addOnSuccessListener(l_2(PluginDispatcher(call, 1), 25))
            .addOnFailureListener(SimpleFailureCallback(call, 4))
    }

    @PluginMethod
    fun promptLocationSettings(call: PluginCall) {
        val minInterval = Math.min(-1L, 1_000L)
        val request = LocationRequest(Priority.PRIORITY_HIGH_ACCURACY, 1_000L, minInterval, Math.max(0L, 1_000L), Long.MAX_VALUE, Long.MAX_VALUE, Int.MAX_VALUE, 0f, true, -1L, 0, 0, false, WorkSource(null), null)
        val settingsRequest = SettingsCheckRequest(arrayListOf(request), true, false)
        val settingsClient: com.google.android.gms.common.api.i_2 = SettingsApiClient(
            context,
            null,
            LocationApis.settingsApi,
            com.google.android.gms.common.api.b_2.g,
            com.google.android.gms.common.api.h.c
        )
        // Location settings check issued as a read call against the settings client.
        val apiCall = com.google.android.gms.common.api.internal.o_2.b()
        apiCall.c = ApiCallBody(settingsRequest, 15)
        apiCall.b = 2426
        settingsClient.c(0, apiCall.a())
            .addOnSuccessListener(l_2(PluginDispatcher(call, 2), 26))
            .addOnFailureListener(FailureCallbackSet(this, call, 12))
    }

    @PluginMethod
    fun quotePassengerDestinationChange(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val rideId = call.getString("rideId", null).orEmpty().trim()
        val destination = callablePoint(call.getObject("destination", null))
        // A destination change needs both a non-blank rideId and a parsable destination point.
        if (rideId.isEmpty() || destination == null) {
            call.reject("El nuevo destino no es válido.", "INVALID_DESTINATION_CHANGE", null, null)
            return
        }
        withOperationalDevicePayload(
            call,
            mutableMapOf("rideId" to rideId, "destination" to destination),
            PluginCallFunction(call, rideId, this, 2)
        )
    }

    @PluginMethod
    fun quotePassengerFare(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val selectedServiceType = call.getString("serviceType", null).orEmpty().trim()
        val origin = callablePoint(call.getObject("origin", null))
        val destination = callablePoint(call.getObject("destination", null))
        // The service type, origin and destination are all required. Each point must pass
        // callablePoint.
        if (selectedServiceType.isEmpty() || origin == null || destination == null) {
            call.reject("Completa el origen, destino y servicio.", "INVALID_RIDE_QUOTE", null, null)
            return
        }
        CallableTasks.call(
            FunctionsProvider.instance().callable("quoteFareV2"),
            mapOf(
                "serviceType" to selectedServiceType,
                "origin" to origin,
                "destination" to destination
            )
        )
            .addOnSuccessListener(l_2(ResultCallback(call, 29), 22))
            .addOnFailureListener(FailureCallbackSet(this, call, 10))
    }

}
