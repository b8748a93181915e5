package pe.dorravex.app

import callable.CallableHelper
import android.Manifest
import functions.FunctionsHost
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.firebase.auth.FirebaseAuth
import remote.FirestoreCode
import remote.FirestoreException
import network.NetworkException
import auth.AuthCredential
import auth.FirebaseAuthError
import auth.FirebaseUser
import auth.PhoneAuthCredential
import auth.PolylineItem
import java.io.IOException
import java.lang.ref.WeakReference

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
  @JvmField var pendingPhoneVerificationId: String? = null
  @JvmField var pendingPhoneResendingToken: PolylineItem? = null
  @JvmField var pendingGoogleCredential: AuthCredential? = null
  @JvmField var pendingGoogleEmail: String? = null
  private var pendingPassengerPhotoPickerCallId: String? = null

  /**
   * Shared by ride state updates and cancellations. isStateUpdate selects whether newState or
   * reason is required. Both paths need a signed-in user and a non-blank rideId.
   */
  private fun invokeRideFunction(call: PluginCall, functionName: String, isStateUpdate: Boolean) {
    if (!requireFirebase(call)) return
    val auth = FirebaseAuth.getInstance()
    val currentUser = auth.currentUser
    if (currentUser == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
      return
    }
    val rideId = call.getString("rideId")?.trim().orEmpty()
    if (rideId.isBlank()) {
      call.reject("El viaje no es válido.", "INVALID_RIDE_ID")
      return
    }
    val basePayload = mutableMapOf<String, Any>("rideId" to rideId)
    if (isStateUpdate) {
      val newState = call.getString("newState")?.trim().orEmpty()
      if (newState.isBlank()) {
        call.reject(
          "No pudimos continuar el viaje. Actualiza la pantalla e inténtalo otra vez.",
          "INVALID_RIDE_STATE"
        )
        return
      }
      basePayload["newState"] = newState
    } else {
      val reason = call.getString("reason")?.trim().orEmpty()
      if (reason.isBlank()) {
        call.reject("Indica el motivo de cancelacion.", "INVALID_CANCEL_REASON")
        return
      }
      basePayload["reason"] = reason
      // reasonCode is optional. After trimming, it is sent only if it is 1 to 40 characters long.
      // Any other length is dropped silently rather than rejected.
      call.getString("reasonCode")?.trim()
        ?.takeIf { it.length in 1..40 }
        ?.let { basePayload["reasonCode"] = it }
    }
    // The callable runs with the payload returned by withOperationalDevicePayload, not with
    // basePayload directly.
    withOperationalDevicePayload(call, basePayload) { protectedPayload ->
      val task = CallableHelper.call(FunctionsHost.getInstance().getHttpsCallable(functionName), protectedPayload)
      task.addOnSuccessListener { response ->
        val data: Map<String, Any?>? = response.data as? Map<String, Any?>
        val result = JSObject().also {
          // "ok" is false only when the server explicitly returns false. A missing map, a missing
          // key or a null value all resolve as true.
          it.put("ok", data?.get("ok")?.let { it != false } ?: true)
          // Prefers the server's rideId and falls back to the trimmed one that was sent. Either
          // value is passed through as is, without type checks.
          val resultRideId: Any? = data?.get("rideId") ?: rideId
          it.putObject(resultRideId, "rideId")
          data?.get("status")?.let { status -> it.putObject(status, "status") }
        }
        call.resolve(result)
      }.addOnFailureListener { exception ->
        rejectRemote(
          call,
          if (isStateUpdate) "No fue posible actualizar el viaje." else "No fue posible cancelar el viaje.",
          if (isStateUpdate) "RIDE_STATE_UPDATE_FAILED" else "RIDE_CANCEL_FAILED",
          exception
        )
      }
    }
  }

  /**
   * By default the result copies count, messageId and sosId when they are present.
   */
  private fun invokeSimpleRideCallable(
    call: PluginCall,
    functionName: String,
    basePayload: Map<String, Any?> = emptyMap(),
    buildResult: ((Any?) -> JSObject?)? = null
  ) {
    if (!requireFirebase(call)) return
    val auth = FirebaseAuth.getInstance()
    if (auth.currentUser == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
      return
    }
    val rideId = call.getString("rideId")?.trim().orEmpty()
    if (rideId.isBlank()) {
      call.reject("El viaje no es válido.", "INVALID_RIDE_ID")
      return
    }
    val payload = mutableMapOf<String, Any?>("rideId" to rideId)
    // Entries are added after rideId, so a "rideId" key in basePayload replaces the trimmed value
    // from the call.
    payload.putAll(basePayload)
    withOperationalDevicePayload(call, payload) { protectedPayload ->
      val task = CallableHelper.call(FunctionsHost.getInstance().getHttpsCallable(functionName), protectedPayload)
      task.addOnSuccessListener { response ->
        val data: Map<String, Any?>? = response.data as? Map<String, Any?>
        val callback = buildResult
        // A buildResult that returns null, or none given, falls back to the default result below.
        val callbackResult: JSObject? = if (callback != null) callback.invoke(data) else null
        val result = if (callbackResult != null) {
          callbackResult
        } else {
          JSObject().also {
            it.put("ok", data?.get("ok")?.let { it != false } ?: true)
            data?.get("count")?.let { count -> it.putObject(count, "count") }
            data?.get("messageId")?.let { messageId -> it.putObject(messageId, "messageId") }
            data?.get("sosId")?.let { sosId -> it.putObject(sosId, "sosId") }
          }
        }
        call.resolve(result)
      }.addOnFailureListener { exception ->
        rejectRemote(call, "No fue posible completar la acción del viaje.", "RIDE_ACTION_FAILED", exception)
      }
    }
  }

  private fun invokeSupportCallable(call: PluginCall, functionName: String, requiresMessage: Boolean) {
    if (!requireFirebase(call)) return
    val auth = FirebaseAuth.getInstance()
    if (auth.currentUser == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
      return
    }
    val ticketId = call.getString("ticketId")?.trim().orEmpty()
    if (ticketId.isBlank()) {
      call.reject("La consulta no es válida.", "INVALID_TICKET_ID")
      return
    }
    val payload = mutableMapOf<String, Any?>("ticketId" to ticketId)
    if (requiresMessage) {
      val message = call.getString("message")?.trim().orEmpty()
      // The length is measured after trimming, so 1000 spaces followed by "a" counts as one
      // character.
      if (message.isBlank() || message.length > 1000) {
        call.reject("El mensaje debe tener entre 1 y 1000 caracteres.", "INVALID_SUPPORT_MESSAGE")
        return
      }
      payload["message"] = message
    }
    val task = CallableHelper.call(FunctionsHost.getInstance().getHttpsCallable(functionName), payload)
    task.addOnSuccessListener { response ->
      val data: Map<String, Any?>? = response.data as? Map<String, Any?>
      val result = JSObject().also {
        // Same rule for "ok": only an explicit false makes it false. ticketId is echoed from the
        // request, not read from the response.
        it.put("ok", data?.get("ok")?.let { data -> data != false } ?: true)
        it.put("ticketId", ticketId)
      }
      call.resolve(result)
    }.addOnFailureListener { exception ->
      rejectRemote(call, "No fue posible actualizar soporte.", "SUPPORT_ACTION_FAILED", exception)
    }
  }

  // Follows the cause chain (at most six levels) looking for a connectivity failure.
  private fun isNetworkFailure(error: Throwable): Boolean {
    var current: Throwable? = error
    var depth = 0
    while (current != null && depth < 6) {
      if (current is NetworkException || current is IOException) {
        return true
      }
      // Only UNAVAILABLE and DEADLINE_EXCEEDED count as connectivity failures. Other Firestore
      // codes continue down the cause chain.
      if (current is FirestoreException) {
        val code = current.code
        if (code == FirestoreCode.UNAVAILABLE || code == FirestoreCode.DEADLINE_EXCEEDED) {
          return true
        }
      }
      current = current.cause
      depth++
    }
    return false
  }

  private fun linkPendingGoogleCredentialOrFinish(
    call: PluginCall,
    user: FirebaseUser?,
    email: String
  ) {
    val credential = pendingGoogleCredential
    val pendingEmail = pendingGoogleEmail
    if (credential == null || user == null) {
      finishSignIn(call)
      return
    }
    // When a pending email is recorded and differs from the signed-in email (case-insensitive),
    // the Google credential is discarded and sign-in completes without linking. A blank pending
    // email skips this check.
    if (!pendingEmail.isNullOrBlank() &&
      !pendingEmail.equals(email.trim(), ignoreCase = true)
    ) {
      pendingGoogleCredential = null
      pendingGoogleEmail = null
      finishSignIn(call)
      return
    }

    user.linkWithCredential(credential)
      .addOnSuccessListener {
        pendingGoogleCredential = null
        pendingGoogleEmail = null
        finishSignIn(call)
      }
      .addOnFailureListener { error ->
        if ((error as? FirebaseAuthError)?.errorCode == "ERROR_PROVIDER_ALREADY_LINKED") {
          pendingGoogleCredential = null
          pendingGoogleEmail = null
          finishSignIn(call)
        } else {
          call.reject(
            "Ingresaste correctamente, pero no pudimos unir Google a esta cuenta. Intenta nuevamente.",
            "ACCOUNT_LINK_FAILED",
            error
          )
        }
      }
  }

  private fun linkPhoneCredential(
    call: PluginCall,
    credential: PhoneAuthCredential,
    autoVerified: Boolean
  ) {
    val user = FirebaseAuth.getInstance().currentUser ?: run {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
      return
    }
    user.linkWithCredential(credential)
      .addOnSuccessListener {
        pendingPhoneVerificationId = null
        pendingPhoneResendingToken = null
        // The call resolves only once reload completes. addOnCompleteListener fires whether reload
        // succeeds or fails.
        user.reload().addOnCompleteListener {

          val result = JSObject().also {
            it.put("verified", true)
            it.put("autoVerified", autoVerified)
          }
          call.resolve(result)
        }
      }
      .addOnFailureListener { error ->
        if ((error as? FirebaseAuthError)?.errorCode == "ERROR_PROVIDER_ALREADY_LINKED") {
          pendingPhoneVerificationId = null
          pendingPhoneResendingToken = null
          user.reload().addOnCompleteListener {

            val result = JSObject().also {
              it.put("verified", true)
              it.put("autoVerified", autoVerified)
            }
            call.resolve(result)
          }
        } else {
          // The pending verification id and resend token are kept, so the code can be resent or
          // retried.
          val (code, message) = phoneVerificationIssue(error)
          call.reject(message, code, error)
        }
      }
  }

  // Forwards trip location stops to the web layer while this plugin is still alive.
  private fun listenTripLocationStops() {
    // The static callback holds the plugin only weakly, so it does not keep the plugin alive.
    // Stops that arrive after the plugin is collected are dropped.
    val service = WeakReference(this)
    val previousCallback = PassengerTripLocationService.tripCallback
    PassengerTripLocationService.tripCallback = { rideId: String, reason: String ->
      val plugin = service.get()
      if (plugin != null) {
        val event = JSObject()
        event.put("rideId", rideId)
        event.put("reason", reason)
        // retainUntilConsumed is true, so the event is kept until a listener is registered if none
        // exists yet.
        plugin.notifyListeners("passengerTripLocationStopped", event, true)
      }
    }
  }

  @PermissionCallback
  private fun locationPermissionCallback(call: PluginCall) {
    call.resolve(permissionResult())

  }
}
