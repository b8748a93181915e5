package pe.dorravex.app

import a.a_2
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import d6.i_2
import d6.p_2
import h4.q_2
import java.util.Locale
import r5.o_2
import r5.t_2
import r5.x_2
import replies.CallReplies
import app.passenger.support.DriverSample
import app.passenger.support.DriverSampleUtils

@CapacitorPlugin(
    name = "DorravexNative",
    permissions = [
        Permission(
            alias = "location",
            strings = ["android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"],
        ),
        Permission(alias = "notifications", strings = ["android.permission.POST_NOTIFICATIONS"]),
    ],
)
class DorravexNativePlugin : Plugin() {
    private var liveLocationRegistration: t_2? = null
    private var liveLocationRetry: Runnable? = null
    private var liveLocationRetryAttempt = 0
    private var liveLocationRideId: String? = null
    private var rideStreamFingerprint: String? = null
    private var rideStreamLastSample: DriverSample? = null
    private var supportTicketsRegistration: t_2? = null
    private var supportMessagesRegistration: t_2? = null
    private var rideMessagesRegistration: t_2? = null
    private val rideStreamHandler = Handler(Looper.getMainLooper())

    /**
     * Only a status in DriverSampleUtils.ACTIVE_STATUSES keeps a listener alive; a null or other
     * status always tears it down. When the same ride is already followed, `version` is ignored
     * and nothing restarts.
     */
    private fun syncLiveLocationListener(publicRideId: String?, status: String?, version: Int) {
        val statusAllows = status != null && DriverSampleUtils.ACTIVE_STATUSES.contains(status)
        if (!statusAllows) {
            stopLiveLocationListener()
            return
        }
        // Keep the current listener when it already follows this ride.
        if (liveLocationRideId == publicRideId &&
            (liveLocationRegistration != null || liveLocationRetry != null)
        ) {
            return
        }
        // Stopping first clears the old registration, any pending retry and the attempt counter,
        // so the new ride starts from attempt zero.
        stopLiveLocationListener()
        startLiveLocationListener(publicRideId, version)
    }

    private fun onSupportTicketsSnapshot(
        self: DorravexNativePlugin,
        snapshot: x_2?,
        error: o_2?,
    ) {
        // On error the event still carries an empty "tickets" array, so listeners can always read
        // that key.
        if (error != null) {
            val payload = JSObject()
            payload.c(JSArray(), "tickets")
            payload.put("error", error.localizedMessage ?: "No se pudo recuperar soporte.")
            self.notifyListeners("supportTicketsChanged", payload, true)
            return
        }
        // A null snapshot gives an empty list. Tickets sort newest first, and one without
        // lastMessageAt counts as 0 millis and sorts last.
        val tickets = snapshot?.b()?.map { doc ->
            val updatedAt = doc.f("lastMessageAt")
            val item = JSObject()
            item.put("id", doc.d())
            item.put("category", doc.e("category") ?: "")
            item.put("status", doc.e("status") ?: "")
            item.put("priority", doc.e("priority") ?: "")
            // Any stored number is truncated to Int, so 3.9 becomes 3; a missing value becomes 0.
            item.b(doc.g(Number::class.java, "unreadByUser")?.toLong()?.toInt() ?: 0, "unreadByUser")
            item.put("lastMessagePreview", doc.e("lastMessagePreview") ?: "")
            item.put("lastMessageAtMillis", updatedAt?.b()?.time ?: 0L)
            updatedAt?.let { item.put("lastMessageAt", it.b().toInstant().toString()) }
            doc.e("relatedRideId")?.let { item.put("relatedRideId", it) }
            doc.e("statusNote")?.let { item.put("statusNote", it) }
            item
        }?.sortedByDescending { it.optLong("lastMessageAtMillis") }.orEmpty()
        val payload = JSObject()
        val ticketsArray = JSArray()
        tickets.forEach { ticketsArray.put(it) }
        payload.c(ticketsArray, "tickets")
        self.notifyListeners("supportTicketsChanged", payload, true)
    }

    private fun resetActiveRideStream(self: DorravexNativePlugin) {
        self.stopLiveLocationListener()
        self.rideStreamFingerprint = null
        self.rideStreamLastSample = null
    }

    private fun stopLiveLocationListener() {
        // The pending retry must be removed from the same handler it was posted to, or it would
        // still fire after stopping.
        liveLocationRetry?.let(rideStreamHandler::removeCallbacks)
        liveLocationRetry = null
        liveLocationRegistration?.remove()
        liveLocationRegistration = null
        // Clearing the ride id makes the next sync for any ride start a fresh listener.
        liveLocationRideId = null
        liveLocationRetryAttempt = 0
    }

    private fun stopRideMessagesListener() {
        rideMessagesRegistration?.remove()
        rideMessagesRegistration = null
    }

    private fun stopRideShareResult(result: Map<String, Any?>?): JSObject {
        // "ok" is false only when the result explicitly holds false; a null result or a missing
        // key gives true.
        return JSObject().apply { put("ok", result?.get("ok") != false) }
    }

    private fun stopSupportMessagesListener() {
        supportMessagesRegistration?.remove()
        supportMessagesRegistration = null
    }

    private fun stopSupportTicketsListener() {
        supportTicketsRegistration?.remove()
        supportTicketsRegistration = null
    }

    private fun onRideRatingPrepared(
        call: PluginCall,
        plugin: DorravexNativePlugin,
        protectedPayload: Map<String, Any?>,
    ) {
        a_2.c(
            b3.h.m().b("submitRideRating"),
            protectedPayload,
        )
            .addOnSuccessListener { result -> onRideRatingSucceeded(call, result) }
            .addOnFailureListener { failure -> onRideRatingFailed(plugin, call, failure) }
    }

    private fun onRideRatingSucceeded(
        call: PluginCall,
        result: p_2,
    ) {
        // The reply is always {ok: true}; the result's content is not read.
        CallReplies.resolveFlag(call, "ok", true)
    }

    private fun onRideRatingFailed(
        self: DorravexNativePlugin,
        call: PluginCall,
        caught: Exception,
    ) {
        self.rejectRemote(call, "No fue posible enviar la calificación.", "RIDE_RATING_FAILED", caught)
    }

    private fun onSafetyReportPrepared(
        call: PluginCall,
        plugin: DorravexNativePlugin,
        protectedPayload: Map<String, Any?>,
    ) {
        a_2.c(
            b3.h.m().b("submitRideSafetyReport"),
            protectedPayload,
        )
            .addOnSuccessListener { result -> onSafetyReportSucceeded(call, result) }
            .addOnFailureListener { failure -> onSafetyReportFailed(plugin, call, failure) }
    }

    private fun onSafetyReportSucceeded(
        response: PluginCall,
        result: p_2,
    ) {
        // A non-map result gives ok true and an empty reportId.
        val payload = result.a as? Map<*, *>
        response.resolve(
            JSObject().apply {
                put("ok", payload == null || payload["ok"] != false)
                put("reportId", payload?.get("reportId")?.toString() ?: "")
            },
        )
    }

    private fun onSafetyReportFailed(
        self: DorravexNativePlugin,
        call: PluginCall,
        caught: Exception,
    ) {
        self.rejectRemote(call, "No fue posible enviar el reporte.", "SAFETY_REPORT_FAILED", caught)
    }

    /**
     * Numbers are taken as millis and truncated, so 1.5 becomes 1; any other type gives null.
     */
    private fun timestampMillis(value: Any?): Long? {
        return when (value) {
            is q_2 -> value.b().time
            is Number -> value.toLong()
            else -> null
        }
    }

    private fun updateCommunicationPreferencesSucceeded(
        call: PluginCall,
        result: p_2,
    ) {
        CallReplies.resolveFlag(call, "ok", true)
    }

    private fun updateCommunicationPreferencesFailed(
        self: DorravexNativePlugin,
        call: PluginCall,
        caught: Exception,
    ) {
        self.rejectRemote(
            call,
            "No fue posible guardar tus preferencias.",
            "COMMUNICATION_PREFERENCES_FAILED",
            caught,
        )
    }

    private fun updatePassengerProfileSucceeded(call: PluginCall, result: p_2) {
        val payload = result.a as? Map<*, *>
        call.resolve(
            JSObject().apply {
                // Raw values pass through unconverted; only absent keys fall back to true and
                // "passenger".
                c(payload?.get("ok") ?: true, "ok")
                c(payload?.get("mode") ?: "passenger", "mode")
            },
        )
    }

    private fun updatePassengerProfileFailed(
        self: DorravexNativePlugin,
        call: PluginCall,
        caught: Exception,
    ) {
        self.rejectRemote(
            call,
            "No fue posible guardar tu perfil.",
            "PASSENGER_PROFILE_UPDATE_FAILED",
            caught,
        )
    }

    private fun updatePassengerWaitingLocationPrepared(
        call: PluginCall,
        plugin: DorravexNativePlugin,
        protectedPayload: Map<String, Any?>,
    ) {
        a_2.c(
            b3.h.m().b("updatePassengerWaitingLocation"),
            protectedPayload,
        )
            .addOnSuccessListener { result -> updatePassengerWaitingLocationSucceeded(call, result) }
            .addOnFailureListener { error -> updatePassengerWaitingLocationFailed(plugin, call, error) }
    }

    private fun updatePassengerWaitingLocationSucceeded(
        call: PluginCall,
        result: p_2,
    ) {
        val result2 = result.a as? Map<*, *>
        call.resolve(
            JSObject().apply {
                // Each flag is false only when the server map sets it to false explicitly.
                put("ok", result2 == null || result2["ok"] != false)
                put("accepted", result2 == null || result2["accepted"] != false)
            },
        )
    }

    private fun updateStateJson(map: Map<String, Any?>): JSObject {
        val container = JSObject()
        map.forEach { (k, v) -> container.c(v, k) }
        return container
    }

    private fun updatePassengerWaitingLocationFailed(
        self: DorravexNativePlugin,
        call: PluginCall,
        cause: Exception,
    ) {
        self.rejectRemote(
            call,
            "No fue posible actualizar tu ubicación.",
            (cause as? i_2)?.a?.name?.lowercase(Locale.ROOT)?.replace('_', '-')
                ?: "PASSENGER_LOCATION_FAILED",
            cause,
        )
    }

    private fun uploadPassengerPhoto(
        call: PluginCall,
        uri: Uri,
        type: String? = null,
        onComplete: (() -> Unit)? = null,
    ) {
        // Every early exit runs onComplete before rejecting, so the caller's cleanup happens on
        // all paths.
        val user = FirebaseAuth.getInstance().currentUser ?: run {
            onComplete?.invoke()
            call.reject("No fue posible leer la foto.", "PHOTO_UNAVAILABLE", null, null)
            return
        }
        val resolver = context.contentResolver
        // Only the resolver's type is lowercased. A fallback `type` must already be lowercase to
        // pass, and an empty one is rejected.
        val resolvedType = resolver.getType(uri)?.lowercase(Locale.ROOT) ?: type.orEmpty()
        val allowedTypes = setOf("image/jpeg", "image/png", "image/webp")
        if (resolvedType !in allowedTypes) {
            onComplete?.invoke()
            call.reject("La foto debe ser JPG, PNG o WebP.", "INVALID_PHOTO_TYPE", null, null)
            return
        }
        // An unknown size (no descriptor, or a length of -1) passes this check; the limit is 8 ×
        // 1024 × 1024 = 8,388,608 bytes, and a file of exactly that size is accepted.
        val size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        if (size > 8L * 1024L * 1024L) {
            onComplete?.invoke()
            call.reject("La foto debe pesar menos de 8 MB.", "PHOTO_TOO_LARGE", null, null)
            return
        }
        // The stream is opened even when prepared bytes are uploaded instead, so both upload
        // listeners close it.
        val stream = resolver.openInputStream(uri) ?: run {
            onComplete?.invoke()
            call.reject("No fue posible abrir la foto.", "PHOTO_UNAVAILABLE", null, null)
            return
        }
        // The uid and the current millis make each upload a new object under the user's own
        // folder.
        val path = "usersPrivate/" + user.uid + "/profile/" + System.currentTimeMillis() + "_perfil"
        val normalizedBytes = preparedProfilePhoto(uri)
        // Prepared bytes are uploaded as JPEG.
        val normalizedType = if (normalizedBytes != null) "image/jpeg" else resolvedType
        val metadata = StorageMetadata.Builder().setContentType(normalizedType).build()
        val reference = FirebaseStorage.getInstance().reference.child(path)
        val upload = if (normalizedBytes != null) {
            reference.putBytes(normalizedBytes, metadata)
        } else {
            reference.putStream(stream, metadata)
        }
        upload
            .addOnSuccessListener {
                stream.close()
                onComplete?.invoke()
                call.resolve(JSObject().apply {
                    put("path", path)
                    put("contentType", normalizedType)
                })
            }
            .addOnFailureListener { failure ->
                stream.close()
                onComplete?.invoke()
                call.reject("No fue posible subir la foto.", "PHOTO_UPLOAD_FAILED", failure, null)
            }
    }

}
