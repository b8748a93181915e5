package pe.dorravex.app

import android.Manifest
import android.os.Handler
import android.os.Looper
import app.passenger.support.PhoneVerificationCallback
import app.passenger.support.PluginConsumer
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.functions.FirebaseFunctions
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import results.resolveFlag

/**
 * Plugin Capacitor expuesto como `DorravexNative`.
 *
 * Cada método valida los parámetros antes de iniciar la operación nativa y
 * resuelve o rechaza la llamada de Capacitor.
 */
@CapacitorPlugin(
    name = "DorravexNative",
    permissions = [
        Permission(alias = "location", strings = [
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ]),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
    ],
)
class DorravexNativePlugin : Plugin() {

  /**
   * One main-looper handler is shared by the ticket listener and the active-ride stream.
   */
  private val rideStreamHandler = Handler(Looper.getMainLooper())
  private var rideMessagesRegistration: ListenerRegistration? = null
  private var supportMessagesRegistration: ListenerRegistration? = null
  private var supportTicketsRegistration: ListenerRegistration? = null
  private var activeRideRegistration: ListenerRegistration? = null
  @Volatile private var rideStreamGeneration = 0

  // Token de reenvío del último SMS de verificación.
  var pendingPhoneResendingToken: PhoneAuthProvider.ForceResendingToken? = null

  // ── Verificación de teléfono e identidad ─────────────────────────────

  @PluginMethod
  fun startPhoneVerification(call: PluginCall) {
    if (!requireFirebase(call)) return
    if (FirebaseAuth.getInstance().currentUser == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    // Only digits are kept, so "987 654 321" becomes "987654321" and passes. "+51 987654321"
    // becomes "51987654321" (11 digits, leading 5) and is rejected, so the number must come
    // without the country code.
    val phoneNumber = call.getString("phone", null)?.filter { it.isDigit() } ?: ""
    if (!Pattern.compile("^9\\d{8}$").matcher(phoneNumber).matches()) {
      call.reject("Ingresa un celular peruano válido.", "INVALID_PHONE", null as Exception?, null)
      return
    }
    // A boxed boolean lets the callback object keep a flag that outlives this method.
    val settled = Ref.BooleanRef()
    val callbacks = PhoneVerificationCallback(this, settled, call)
    val options =
        PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
            .setPhoneNumber("+51$phoneNumber")
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(callbacks)
    // The resend token is used only when the caller asks for a resend and an earlier send stored a
    // token. Otherwise a normal first send is made.
    if (call.getBoolean("resend", null) == true && pendingPhoneResendingToken != null) {
      options.setForceResendingToken(pendingPhoneResendingToken!!)
    }
    PhoneAuthProvider.verifyPhoneNumber(options.build())
  }

  @PluginMethod
  fun verifyPassengerIdentity(call: PluginCall) {
    val documentNumber = call.getString("documentNumber", null)?.filter { it.isDigit() } ?: ""
    val firstSurname = call.getString("firstSurname", null)?.trim().orEmpty()
    // The DNI must have exactly 8 digits after stripping, e.g. "12.345.678" gives "12345678". The
    // surname is trimmed before the 2..60 check.
    if (documentNumber.length != 8 || firstSurname.length !in 2..60) {
      call.reject("Revisa tu DNI y tu primer apellido.", "INVALID_IDENTITY", null as Exception?, null)
      return
    }
    callIdentityFunction(
      call,
      "verifyPassengerIdentity",
      mapOf(
        "documentType" to "DNI",
        "documentNumber" to documentNumber,
        "firstSurname" to firstSurname,
      ),
    )
  }

  @PluginMethod
  fun updateCommunicationPreferences(call: PluginCall) {
    if (!requireFirebase(call)) return
    if (FirebaseAuth.getInstance().currentUser == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    val payload =
      mapOf(
        "flow" to "passenger",
        "assistanceConsent" to (call.getBoolean("assistanceConsent", null) == true),
        "marketingConsent" to (call.getBoolean("marketingConsent", null) == true),
      )
    FirebaseFunctions.getInstance()
      .getHttpsCallable("updateCommunicationPreferences")
      .call(payload)
      .addOnSuccessListener { call.resolve() }
      .addOnFailureListener { error -> call.reject(error.message, error) }
  }

  @PluginMethod
  fun updatePassengerProfile(call: PluginCall) {
    if (!requireFirebase(call)) return
    if (FirebaseAuth.getInstance().currentUser == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    val displayName = call.getString("displayName", null)?.trim().orEmpty()
    val emergencyContact = call.getString("emergencyContact", null)?.trim().orEmpty()
    // The emergency contact may be empty. Only the display name has a lower bound.
    if (displayName.length !in 2..80 || emergencyContact.length > 120) {
      call.reject("Revisa los datos del perfil.", "INVALID_PASSENGER_PROFILE", null as Exception?, null)
      return
    }
    val payload =
      mutableMapOf<String, Any>(
        "mode" to "passenger",
        "displayName" to displayName,
        "emergencyContact" to emergencyContact,
      )
    // A blank photo path leaves the key out entirely, so a blank value is never sent.
    call.getString("profilePhotoPath", null)?.trim()?.takeIf { it.isNotBlank() }?.let {
      payload["profilePhotoPath"] = it
    }
    FirebaseFunctions.getInstance()
      .getHttpsCallable("updateMyProfile")
      .call(payload)
      .addOnSuccessListener { call.resolve() }
      .addOnFailureListener { error -> call.reject(error.message, error) }
  }

  // ── Mensajería ────────────────────────────────────────────────────────

  /**
   * Escucha los últimos 80 mensajes de `rides/{rideId}/messages`.
   */
  @PluginMethod
  fun startRideMessageListener(call: PluginCall) {
    if (!requireFirebase(call)) return
    val user = FirebaseAuth.getInstance().currentUser
    if (user == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    val rideId = call.getString("rideId", null)?.trim().orEmpty()
    if (rideId.isBlank()) {
      call.reject("El viaje no es válido.", "INVALID_RIDE_ID", null as Exception?, null)
      return
    }
    // The previous registration is removed first, so at most one ride-message listener is ever
    // held.
    stopRideMessagesListener()
    val query =
        FirebaseFirestore.getInstance()
            .collection("rides")
            .document(rideId)
            .collection("messages")
            .orderBy("createdAtMs", Query.Direction.ASCENDING)
            .limitToLast(80)
    rideMessagesRegistration =
        query.addSnapshotListener(PluginConsumer(this, user, 0))
    call.resolveFlag("listening", true)
  }

  @PluginMethod
  fun stopRideMessageListener(call: PluginCall) {
    stopRideMessagesListener()
    call.resolveFlag("listening", false)
  }

  @PluginMethod
  fun startSupportMessageListener(call: PluginCall) {
    if (!requireFirebase(call)) return
    val user = FirebaseAuth.getInstance().currentUser
    if (user == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    val ticketId = call.getString("ticketId", null)?.trim().orEmpty()
    if (ticketId.isBlank()) {
      call.reject("La consulta no es válida.", "INVALID_TICKET_ID", null as Exception?, null)
      return
    }
    // The previous registration is removed first, so at most one support-message listener is held.
    stopSupportMessagesListener()
    val query =
        FirebaseFirestore.getInstance()
            .collection("supportTickets")
            .document(ticketId)
            .collection("messages")
            .orderBy("createdAtMs", Query.Direction.ASCENDING)
            .limit(100)
    supportMessagesRegistration =
        query.addSnapshotListener(PluginConsumer(this, user, 1))
    call.resolveFlag("listening", true)
  }

  @PluginMethod
  fun stopSupportMessageListener(call: PluginCall) {
    stopSupportMessagesListener()
    call.resolveFlag("listening", false)
  }

  @PluginMethod
  fun startSupportTicketListener(call: PluginCall) {
    if (!requireFirebase(call)) return
    val user = FirebaseAuth.getInstance().currentUser
    if (user == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    // The previous registration is removed first, so at most one ticket listener is held.
    stopSupportTicketsListener()
    // Solo los tickets creados por el usuario de la sesión.
    supportTicketsRegistration =
        FirebaseFirestore.getInstance()
            .collection("supportTickets")
            .whereEqualTo("createdByUid", user.uid)
            .limit(20)
            .addSnapshotListener { snapshot, error ->
              if (error != null) return@addSnapshotListener
              // Delivery goes through the shared main-thread handler, so stopping the active-ride
              // listener also drops invalidations that have not yet been delivered.
              rideStreamHandler.post {
                val fromCache = snapshot?.metadata?.isFromCache == true
                // Payload mínimo: JS solo recibe la invalidación.
                notifyListeners(
                    "supportTicketsInvalidated",
                    JSObject().apply {
                      // This is the device clock at delivery time, not a server timestamp.
                      put("invalidatedAtMs", System.currentTimeMillis())
                      put("hasPendingWrites", snapshot?.metadata?.hasPendingWrites() == true)
                      put("fromCache", fromCache)
                    },
                  )
              }
            }
    call.resolveFlag("listening", true)
  }

  @PluginMethod
  fun stopSupportTicketListener(call: PluginCall) {
    stopSupportTicketsListener()
    call.resolveFlag("listening", false)
  }

  // ── Viaje activo ──────────────────────────────────────────────────────

  @PluginMethod
  fun stopActiveRideListener(call: PluginCall) {
    stopActiveRideListener()
    call.resolveFlag("listening", false)
  }

  @PluginMethod
  fun stopPassengerTripLocation(call: PluginCall) {
    PassengerTripLocationService.stop(context)
    val result = JSObject()
    result.put("running", false)
    call.resolve(result)
  }

  @PluginMethod
  fun updatePassengerWaitingLocation(call: PluginCall) {
    if (!requireFirebase(call)) return
    if (FirebaseAuth.getInstance().currentUser == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    val rideId = call.getString("rideId", null)?.trim().orEmpty()
    val location = call.getObject("location", null)
    val point = callablePoint(location)?.toMutableMap()
    val capturedAtMs = call.getDouble("capturedAtMs", null)
    // A missing or non-numeric capturedAtMs, or NaN or infinity, rejects the call.
    if (rideId.isBlank() || point == null || capturedAtMs == null || !capturedAtMs.isFinite()) {
      call.reject("La ubicación no es válida.", "INVALID_PASSENGER_LOCATION", null as Exception?, null)
      return
    }
    // A NaN default stands for a missing accuracy. Accuracy is added only when it is finite and at
    // least 0.
    location?.optDouble("accuracy", Double.NaN)?.takeIf { it.isFinite() && it >= 0 }?.let { point["accuracy"] = it }
    val payload =
      mutableMapOf<String, Any>(
        "rideId" to rideId,
        "location" to point,
        "capturedAtMs" to capturedAtMs,
      )
    putCaptureClock(payload, call.getDouble("ageMs", null), call.getDouble("deviceNowMs", null))
    withOperationalDevicePayload(call, payload) { devicePayload ->
      callIdentityFunction(call, "updatePassengerWaitingLocation", devicePayload)
    }
  }

  // ── Seguridad ─────────────────────────────────────────────────────────

  @PluginMethod
  fun triggerSos(call: PluginCall) {
    val location = call.getObject("location", null)
    val callablePayload =
      callablePoint(location)?.toMutableMap()?.apply {
        location?.optDouble("accuracy", Double.NaN)?.takeIf { it.isFinite() && it >= 0 }?.let { put("accuracy", it) }
        // The timestamp is truncated to whole milliseconds, e.g. 1700.9 becomes 1700. Zero or
        // negative values are dropped.
        location?.optDouble("capturedAtMs", Double.NaN)?.takeIf { it.isFinite() && it > 0 }?.let { put("capturedAtMs", it.toLong()) }
      }
    // Without a usable location the SOS is still sent, with an empty payload.
    invokeSimpleRideCallable(call, "triggerSos", callablePayload?.let { mapOf("location" to it) }.orEmpty())
  }

  @PluginMethod
  fun submitRideRating(call: PluginCall) {
    if (!requireFirebase(call)) return
    if (FirebaseAuth.getInstance().currentUser == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    val rideId = call.getString("rideId", null)?.trim().orEmpty()
    // A missing rating becomes 0, which fails the 1..5 check below.
    val rating = call.getInt("rating", null) ?: 0
    val comment = call.getString("comment", null)?.trim().orEmpty()
    val tagArray = call.getArray("tags", null)
    val tags = ArrayList<String>()
    if (tagArray != null) {
      for (index in 0 until tagArray.length()) {
        // Tags are trimmed, and blank or missing entries are skipped rather than rejected.
        val tag = tagArray.optString(index).trim().takeIf { it.isNotBlank() }
        if (tag != null) tags.add(tag)
      }
    }
    // An empty comment is allowed. Only its length after trimming is capped at 300.
    if (rideId.isBlank() || rating !in 1..5 || comment.length > 300) {
      call.reject("La calificación no es válida.", "INVALID_RIDE_RATING", null as Exception?, null)
      return
    }
    withOperationalDevicePayload(
      call,
      mutableMapOf<String, Any>(
        "rideId" to rideId,
        "rating" to rating,
        "comment" to comment,
        "tags" to tags,
      ),
    ) { payload ->
      callIdentityFunction(call, "submitRideRating", payload)
    }
  }

  @PluginMethod
  fun submitRideSafetyReport(call: PluginCall) {
    if (!requireFirebase(call)) return
    if (FirebaseAuth.getInstance().currentUser == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    val rideId = call.getString("rideId", null)?.trim().orEmpty()
    val category = call.getString("category", null)?.trim().orEmpty()
    val description = call.getString("description", null)?.trim().orEmpty()
    val allowedCategories =
      setOf(
        "placa_no_coincide",
        "vehiculo_no_coincide",
        "color_no_coincide",
        "conductor_no_coincide",
        "conduccion_peligrosa",
        "acoso_falta_respeto",
        "cobro_diferente",
        "accidente",
        "otro",
      )
    // The description length is measured after trimming, so padding with spaces cannot reach the
    // 10-character minimum.
    if (rideId.isBlank() || category !in allowedCategories || description.length !in 10..1000) {
      call.reject("Completa correctamente el reporte.", "INVALID_SAFETY_REPORT", null as Exception?, null)
      return
    }
    withOperationalDevicePayload(
      call,
      mutableMapOf<String, Any>(
        "rideId" to rideId,
        "category" to category,
        "description" to description,
      ),
    ) { payload ->
      callIdentityFunction(call, "submitRideSafetyReport", payload)
    }
  }

  @PluginMethod
  fun stopRideShare(call: PluginCall) {
    invokeSimpleRideCallable(call, "stopRideShare") { it.put("active", false); it.put("stopped", true) }
  }

  private fun stopActiveRideListener() {
    // Bumped before the registration is removed. The field is volatile, so a read on another
    // thread sees the new generation.
    rideStreamGeneration += 1
    activeRideRegistration?.remove()
    activeRideRegistration = null
    // Posted rather than run at once, so anything already queued ahead of it is still delivered.
    // When it runs it clears every pending post on this shared handler, including support-ticket
    // invalidations, not only ride-stream ones.
    rideStreamHandler.post { rideStreamHandler.removeCallbacksAndMessages(null) }
  }

  @PluginMethod
  fun warmPassengerBooking(call: PluginCall) {
    // The warm-up calls are not awaited, so "ok" true means only that they were issued, not that
    // they succeeded.
    if (DorravexApplication.isOnline(context) && FirebaseAuth.getInstance().currentUser != null) {
      val functions = FirebaseFunctions.getInstance()
      for (name in listOf("autocompletePassengerDestination", "geocodePassengerDestination")) {
        functions.getHttpsCallable(name).call(mapOf("warm" to true))
      }
      call.resolveFlag("ok", true)
      return
    }
    call.resolveFlag("ok", false)
  }

  private fun isPlayDistribution(): Boolean = false

}
