package pe.dorravex.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import java.util.Locale
import app.passenger.support.DriverSample
import app.passenger.support.DriverSampleUtils

@CapacitorPlugin(
    name = "DorravexNative",
    permissions = [
        Permission(
            alias = "location",
            strings = [
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
            ],
        ),
        Permission(
            alias = "notifications",
            strings = [android.Manifest.permission.POST_NOTIFICATIONS],
        ),
    ],
)
class DorravexNativePlugin : Plugin() {
    private var activeRideRegistration: ListenerRegistration? = null
    @Volatile
    private var rideStreamGeneration = 0
    private var rideStreamFingerprint: String? = null
    private var rideStreamLastSample: DriverSample? = null
    /**
     * Retries are posted on the main looper, so they run on the main thread.
     */
    private val rideStreamHandler = Handler(Looper.getMainLooper())

    private var liveLocationRetryAttempt = 0
    private var liveLocationRideId: String? = null

    private fun resolveTrustedContactSaved(call: PluginCall, result: HttpsCallableResult) {
        val map = result.data as? Map<*, *>
        val payload = JSObject()
        // A missing or non-map result still resolves with ok true and an empty contactId. replaced
        // is true only for a literal true.
        payload.put("ok", map?.get("ok") ?: true)
        payload.put("contactId", map?.get("contactId")?.toString() ?: "")
        payload.put("replaced", if (map != null) map["replaced"] == true else false)
        call.resolve(payload)
    }

    private fun rejectTrustedContactSave(plugin: DorravexNativePlugin, call: PluginCall, error: Exception) {
        plugin.rejectRemote(call, "No pudimos guardar esta persona.", "TRUSTED_CONTACT_SAVE_FAILED", error)
    }

    /**
     * Schedules at most one pending retry for the live-location listener. The generation captured
     * at scheduling time guards the retry.
     */
    private fun scheduleLiveLocationRetry(rideId: String, generation: Int) {
        // Cancel a pending delayed retry before scheduling a new one.
        liveLocationRetry?.let { rideStreamHandler.removeCallbacks(it) }
        // Exponential backoff (15s, 30s, then 60s cap).
        val delay = minOf(60000L, 15000L shl liveLocationRetryAttempt.coerceIn(0, 2))
        // The shift is clamped at 2, so the counter can keep growing without the delay passing
        // 60000 ms (15000 shl 2). A successful live snapshot resets it to 0.
        liveLocationRetryAttempt++
        val retry = Runnable {
            liveLocationRetry = null
            // A retry only reattaches if no newer stream has started and the same ride is still
            // tracked. A retry left over from a replaced ride does nothing.
            if (generation == rideStreamGeneration && liveLocationRideId == rideId) {
                startLiveLocationListener(rideId, generation)
            }
        }
        liveLocationRetry = retry
        rideStreamHandler.postDelayed(retry, delay)
    }

    private var liveLocationRegistration: ListenerRegistration? = null
    private var liveLocationRetry: Runnable? = null

    private fun sendDorravexEmailVerification(user: FirebaseUser, onSent: () -> Unit, onError: (Any?) -> Unit) {
        FirebaseFunctions.getInstance().getHttpsCallable("sendPassengerEmailVerification").call(null)
            .addOnSuccessListener { onSent() }
            .addOnFailureListener { error ->
                val code = (error as? FirebaseFunctionsException)?.code
                // A rate-limited callable is reported as is. Falling back here would send a second
                // email through Auth.
                if (code == FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED) {
                    onError(error)
                    return@addOnFailureListener
                }
                // Falls back to the verification email sent by Firebase Auth.
                user.sendEmailVerification()
                    .addOnSuccessListener { onSent() }
                    .addOnFailureListener { onError(it) }
            }
    }

    private fun sendAuthPasswordReset(email: String, call: PluginCall): Task<Void> {
        return FirebaseAuth.getInstance().sendPasswordResetEmail(email)
            .addOnSuccessListener { call.resolve(JSObject().put("ok", true)) }
            .addOnFailureListener { call.reject("No fue posible enviar el enlace.", "PASSWORD_RESET_FAILED", it, null) }
    }

    private fun resolvePasswordResetSent(call: PluginCall, result: HttpsCallableResult) {
        call.resolve(JSObject().put("ok", true))
    }

    private fun handlePasswordResetFailure(plugin: DorravexNativePlugin, call: PluginCall, fallback: () -> Unit, error: Exception) {
        val code = (error as? FirebaseFunctionsException)?.code
        // Only INVALID_ARGUMENT and RESOURCE_EXHAUSTED are rejected. Every other failure runs the
        // fallback.
        if (code != FirebaseFunctionsException.Code.INVALID_ARGUMENT && code != FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED) {
            fallback()
            return
        }
        plugin.rejectRemote(call, "No fue posible enviar el enlace.", "PASSWORD_RESET_FAILED", error)
    }

    private fun onEmailSignInSuccess(plugin: DorravexNativePlugin, call: PluginCall, email: String, result: AuthResult) {
        plugin.linkPendingGoogleCredentialOrFinish(call, result.user, email)
    }

    private fun rejectEmailSignIn(call: PluginCall, error: Exception) {
        // Network failures carry network: true in the data, so the caller can tell them apart from
        // bad credentials.
        if (error is FirebaseNetworkException) {
            val data = JSObject()
            data.put("network", true)
            call.reject("Sin conexi\u00f3n a Internet.", "AUTH_NETWORK", error, data)
            return
        }
        if (error is FirebaseTooManyRequestsException) {
            call.reject(
                "Hiciste varios intentos seguidos. Espera unos minutos e int\u00e9ntalo otra vez.",
                "AUTH_TOO_MANY_REQUESTS",
                error,
                null,
            )
            return
        }
        call.reject("Correo o contrase\u00f1a incorrectos.", "AUTH_SIGN_IN_FAILED", error, null)
    }

    /**
     * Handles snapshots of the active ride. It reports errors, missing rides and rides owned by
     * another passenger, and otherwise emits the ride when its fingerprint changes.
     */
    private fun onActiveRideSnapshot(generation: Int, plugin: DorravexNativePlugin, user: FirebaseUser, snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        // Callbacks from a stream replaced since registration are ignored. The generation is
        // volatile because it is read here from listener callbacks.
        if (generation != (plugin).rideStreamGeneration) return
        if (error != null) {
            plugin.stopLiveLocationListener()
            val payload = JSObject()
            payload.put("error", error.localizedMessage ?: "No se pudo recuperar el viaje.")
            // The Firestore code becomes lowercase and hyphenated, e.g. PERMISSION_DENIED becomes
            // "permission-denied".
            payload.put("code", error.code.name.lowercase(Locale.ROOT).replace('_', '-'))
            plugin.notifyListeners("activeRideChanged", payload, true)
            return
        }
        if (snapshot == null || !snapshot.exists()) {
            plugin.stopLiveLocationListener()
            val payload = JSObject()
            payload.put("error", "El viaje ya no está disponible.")
            payload.put("code", "not-found")
            plugin.notifyListeners("activeRideChanged", payload, true)
            return
        }
        // Only an ownership mismatch removes the ride registration itself. The error and not-found
        // branches above leave it registered.
        if (snapshot.getString("passengerUid") != user.uid) {
            plugin.activeRideRegistration?.remove()
            plugin.activeRideRegistration = null
            plugin.stopLiveLocationListener()
            val payload = JSObject()
            payload.put("error", "Este viaje no pertenece a tu perfil de pasajero.")
            payload.put("code", "ROLE_RIDE_MISMATCH")
            plugin.notifyListeners("activeRideChanged", payload, true)
            return
        }
        val map = snapshot.data ?: emptyMap()
        val rideId = snapshot.id
        val status = map["status"]?.toString().orEmpty()
        plugin.syncLiveLocationListener(rideId, status, generation)
        val activeRideId = snapshot.id
        val ride = plugin.documentToActiveRide(activeRideId, map, false)
        // The fingerprint is taken before the live-location points are added below. Driver
        // movement alone therefore never counts as a ride change.
        val fingerprint = ride.toString()
        // The sample is parsed on every snapshot, whether or not the ride changed.
        val sample = DriverSampleUtils.parseSample(plugin::timestampMillis, map["driverLiveLocation"])
        if (fingerprint != plugin.rideStreamFingerprint) {
            plugin.rideStreamFingerprint = fingerprint
            plugin.ridePoint(map["passengerLiveLocation"])?.let { ride.put("passengerLiveLocation", it) }
            plugin.ridePoint(map["driverLiveLocation"])?.let { ride.put("driverLiveLocation", it) }
            val elapsedRealtime = SystemClock.elapsedRealtime()
            // The last sample only moves forward. It is stamped with elapsedRealtime, which is
            // monotonic and does not follow wall-clock changes.
            if (sample != null && DriverSampleUtils.isNewerThan(sample, plugin.rideStreamLastSample, elapsedRealtime)) {
                plugin.rideStreamLastSample = DriverSample.withReceivedAt(sample, elapsedRealtime)
            }
            val event = JSObject()
            event.put("ride", ride)
            plugin.notifyListeners("activeRideChanged", event, false)
        } else if (sample != null && DriverSampleUtils.ACTIVE_STATUSES.contains(status)) {
            val sampleRideId = snapshot.id
            plugin.emitDriverSample(sampleRideId, sample, "ride")
        }
    }

    private fun startLiveLocationListener(liveLocationRideId: String, generation: Int) {
        // The ride id is stored before the listener is added, so its callbacks pass the ride id
        // check in onLiveLocationSnapshot.
        this.liveLocationRideId = liveLocationRideId
        liveLocationRegistration = FirebaseFirestore.getInstance()
            .collection("rides")
            .document(liveLocationRideId)
            .collection("live")
            .document("driver")
            .addSnapshotListener { snapshot, error ->
                onLiveLocationSnapshot(generation, this, liveLocationRideId, snapshot, error)
            }
    }

    private fun onLiveLocationSnapshot(generation: Int, plugin: DorravexNativePlugin, rideId: String, snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        // Both the generation and the ride id must match. A listener still firing for an earlier
        // ride is dropped.
        if (generation != plugin.rideStreamGeneration || plugin.liveLocationRideId != rideId) return
        if (error != null) {
            // The failed registration is dropped before a retry is scheduled, so the retry
            // attaches a fresh listener.
            plugin.liveLocationRegistration?.remove()
            plugin.liveLocationRegistration = null
            plugin.scheduleLiveLocationRetry(rideId, generation)
            return
        }
        // Any snapshot without an error resets the backoff, even one for a missing document. The
        // next failure then waits 15 s again.
        plugin.liveLocationRetryAttempt = 0
        // A missing document or an unparseable sample emits nothing.
        val data = snapshot?.takeIf { it.exists() }?.data ?: return
        val sample = DriverSampleUtils.parseSample(plugin::timestampMillis, data) ?: return
        plugin.emitDriverSample(rideId, sample, "live")
    }

    private fun onRideMessagesSnapshot(plugin: DorravexNativePlugin, user: FirebaseUser, snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        if (error != null) {
            val event = JSObject()
            event.put("messages", JSArray())
            event.put("error", error.localizedMessage ?: "No se pudieron recuperar los mensajes.")
            plugin.notifyListeners("rideMessagesChanged", event, true)
            return
        }
        val messages = snapshot?.documents?.filter {
            val senderUid = it.getString("senderUid").orEmpty()
            val senderRole = it.getString("senderRole").orEmpty()
            val recipientUid = it.getString("recipientUid").orEmpty()
            val recipientRole = it.getString("recipientRole").orEmpty()
            // && binds tighter than ||. A message is kept when the user is either the passenger
            // sender or the passenger recipient.
            senderUid == user.uid && senderRole == "passenger" ||
                recipientUid == user.uid && recipientRole == "passenger"
        }?.map { document ->
            val message = JSObject()
            message.put("id", document.id)
            message.put("text", document.getString("text").orEmpty())
            val senderUid = document.getString("senderUid").orEmpty()
            message.put("senderUid", senderUid)
            message.put("senderRole", document.getString("senderRole").orEmpty())
            message.put("recipientUid", document.getString("recipientUid").orEmpty())
            // mine compares only the uid, not the role.
            message.put("mine", senderUid == user.uid)
            document.getString("quickCode")?.takeIf(String::isNotBlank)?.let { message.put("quickCode", it) }
            // The translation is only surfaced to the message's recipient.
            val translation = document.get("translation") as? Map<*, *>
            val translatedText = translation?.get("text") as? String ?: ""
            if (translatedText.isNotBlank() && document.getString("recipientUid") == user.uid) {
                message.put("translatedText", translatedText)
                message.put("translatedLang", translation?.get("lang") as? String ?: "")
            }
            // Instant.toString gives an ISO-8601 UTC string ending in "Z".
            document.getTimestamp("createdAt")?.let { timestamp ->
                message.put("createdAt", timestamp.toDate().toInstant().toString())
            }
            document.getTimestamp("readAt")?.let { timestamp ->
                message.put("readAt", timestamp.toDate().toInstant().toString())
            }
            message
        } ?: emptyList()
        val event = JSObject()
        val array = JSArray()
        messages.forEach(array::put)
        event.put("messages", array)
        plugin.notifyListeners("rideMessagesChanged", event, false)
    }

    private fun onSupportMessagesSnapshot(plugin: DorravexNativePlugin, user: FirebaseUser, snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        if (error != null) {
            val event = JSObject()
            event.put("messages", JSArray())
            event.put("error", error.localizedMessage ?: "No se pudo recuperar la conversacion.")
            plugin.notifyListeners("supportMessagesChanged", event, true)
            return
        }
        val messages = snapshot?.documents?.map { document ->
            val message = JSObject()
            message.put("id", document.id)
            message.put("message", document.getString("message").orEmpty())
            val senderUid = document.getString("senderUid").orEmpty()
            message.put("senderUid", senderUid)
            message.put("senderRole", document.getString("senderRole").orEmpty())
            message.put("mine", senderUid == user.uid)
            document.getTimestamp("createdAt")?.let { timestamp ->
                message.put("createdAt", timestamp.toDate().toInstant().toString())
            }
            message
        } ?: emptyList()
        val event = JSObject()
        val array = JSArray()
        messages.forEach(array::put)
        event.put("messages", array)
        // The support event is emitted with retain set to true.
        plugin.notifyListeners("supportMessagesChanged", event, true)
    }
}
