package pe.dorravex.app

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import android.media.FaceDetector
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.functions.HttpsCallableResult
import app.passenger.support.DriverSample
import app.passenger.support.DriverSampleUtils
import core.SignInCompleteListener
import core.SignInSession
import credentials.CredentialCallback
import plugin.PluginResults
import kotlin.math.max
import kotlin.math.min

@CapacitorPlugin(
  name = "DorravexNative",
  permissions = [
    Permission(
      alias = "location",
      strings = [
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION",
      ],
    ),
    Permission(
      alias = "notifications",
      strings = ["android.permission.POST_NOTIFICATIONS"],
    ),
  ],
)
class DorravexNativePlugin : Plugin() {

  // Última muestra del conductor emitida; sirve para filtrar las siguientes.
  private var rideStreamLastSample: DriverSample? = null

  private fun onMyAccountDeleted(call: PluginCall, result: HttpsCallableResult) {
    // Tracking and every listener stop before sign-out, so none keeps running for the deleted
    // account.
    PassengerTripLocationService.stop(context)
    stopActiveRideListener()
    stopRideMessagesListener()
    stopSupportTicketsListener()
    stopSupportMessagesListener()
    FirebaseAuth.getInstance().signOut()
    val data = result.data as? Map<*, *>
    // The status is built only after sign-out, so it reports the user as not authenticated.
    val onCleared = {
      val status = firebaseStatus()
      status.put("accountDeleted", true)
      status.put("evidencePreserved", data?.get("evidencePreserved") == true)
      status.put("accountStatus", data?.get("accountStatus")?.toString() ?: "deleted")
      call.resolve(status)
    }
    // Limpia también el estado de credenciales guardado antes de responder.
    CredentialManager.create(context).clearCredentialStateAsync(
      ClearCredentialStateRequest(),
      CancellationSignal(),
      ContextCompat.getMainExecutor(context),
      CredentialCallback(onCleared),
    )
  }

  private fun onMyAccountDeleteFailed(call: PluginCall, error: Exception) {
    rejectRemote(call, "No pudimos eliminar tu cuenta en este momento.", "ACCOUNT_DELETE_FAILED", error)
  }

  private fun onPassengerPlaceDeleted(call: PluginCall) {
    PluginResults.resolveFlag(call, "ok", true)
  }

  private fun onPassengerPlaceDeleteFailed(call: PluginCall, error: Exception) {
    rejectRemote(call, "No pudimos eliminar este lugar.", "PASSENGER_PLACE_DELETE_FAILED", error)
  }

  private fun onPassengerTrustedContactDeleted(call: PluginCall) {
    PluginResults.resolveFlag(call, "ok", true)
  }

  private fun onPassengerTrustedContactDeleteFailed(call: PluginCall, error: Exception) {
    rejectRemote(call, "No pudimos eliminar esta persona.", "TRUSTED_CONTACT_DELETE_FAILED", error)
  }

  private fun finishDiscardUnverifiedAccount(auth: FirebaseAuth, call: PluginCall) {
    auth.signOut()
    call.resolve(firebaseStatus())
  }

  // Si la llamada remota falla, borra el usuario desde el cliente y termina igual.
  private fun deleteUnverifiedUser(user: FirebaseUser, onDone: () -> Unit) {
    // onDone runs whether the delete succeeds or fails.
    user.delete().addOnCompleteListener { onDone() }
  }

  private fun documentToActiveRide(
    rideId: String,
    data: Map<String, Any?>,
    includeLive: Boolean = true,
  ): JSObject {
    val json = JSObject()
    json.put("id", rideId)
    json.put("status", data["status"]?.toString() ?: "")
    data["serviceType"]?.let { json.put("serviceType", it) }
    // A missing or non-numeric fare becomes 0.0.
    json.put("fareAmount", (data["fareAmount"] as? Number)?.toDouble() ?: 0.0)
    json.put("paymentMethod", data["paymentMethod"]?.toString() ?: "")
    ridePoint(data["origin"])?.let { json.put("origin", it) }
    ridePoint(data["destination"])?.let { json.put("destination", it) }
    // With includeLive false, both live locations are left out.
    if (includeLive) {
      ridePoint(data["passengerLiveLocation"])
        ?.let { json.put("passengerLiveLocation", it) }
    }
    val assignedPassenger = data["assignedPassenger"] as? Map<String, Any?>
    json.put("passengerName", assignedPassenger?.get("displayName")?.toString() ?: "")
    json.put("passengerHasProfilePhoto", assignedPassenger?.get("hasProfilePhoto") == true)
    if (includeLive) {
      ridePoint(data["driverLiveLocation"])?.let { json.put("driverLiveLocation", it) }
    }
    // Timestamps de Firestore → ms epoch.
    (data["destinationReachedAt"] as? Timestamp)
      ?.let { json.put("destinationReachedAtMs", it.toDate().time) }
    (data["stateUpdatedAt"] as? Timestamp)
      ?.let { json.put("stateUpdatedAtMs", it.toDate().time) }
    // Cierre automático: solo se añaden las llaves con valor no vacío.
    data["completionClassification"]?.toString()?.takeIf { it.isNotBlank() }
      ?.let { json.put("completionClassification", it) }
    data["completedBy"]?.toString()?.takeIf { it.isNotBlank() }
      ?.let { json.put("completedBy", it) }
    data["statusBeforeAutoClose"]?.toString()?.takeIf { it.isNotBlank() }
      ?.let { json.put("statusBeforeAutoClose", it) }
    if (data["autoClosed"] == true) json.put("autoClosed", true)
    // Origen original del viaje, distancia del pasajero al punto de recojo
    // y cuántas veces cambió ese punto.
    ridePoint(data["originalOrigin"])?.let { json.put("originalOrigin", it) }
    (data["passengerAwayFromPickup"] as? Map<String, Any?>)
      ?.get("distanceM")?.let { (it as? Number)?.toDouble() }
      ?.takeIf { it.isFinite() && it > 0 }
      ?.let { json.put("passengerAwayFromPickupM", it) }
    (data["pickupChangeCount"] as? Number)?.toInt()
      ?.takeIf { it > 0 }?.let { json.put("pickupChangeCount", it) }
    if (data["shareTrackingActive"] == true) json.put("shareTrackingActive", true)
    if (data["separationPending"] == true) json.put("separationPending", true)
    // Info del conductor asignado.
    val assignedDriver = data["assignedDriver"] as? Map<String, Any?>
    assignedDriver?.get("displayName")?.let { json.put("driverName", it.toString()) }
    assignedDriver?.get("serviceType")?.let { json.put("driverServiceType", it.toString()) }
    assignedDriver?.get("plate")?.let { json.put("driverPlate", it.toString()) }
    assignedDriver?.get("vehicleColor")?.let { json.put("driverVehicleColor", it.toString()) }
    (assignedDriver?.get("ratingAvg") as? Number)?.let { json.put("driverRatingAvg", it.toDouble()) }
    (assignedDriver?.get("ratingCount") as? Number)?.let { json.put("driverRatingCount", it.toInt()) }
    // Motivo de cancelación.
    data["cancelReason"]?.let { json.put("cancelReason", it.toString()) }
    // Quién canceló: cancelledByUid si viene informado; cancelledByDriver
    // cruzándolo con el uid del conductor asignado.
    data["cancelledByUid"]?.toString()?.takeIf { it.isNotBlank() }?.let { cancelledByUid ->
      json.put("cancelledByUid", cancelledByUid)
      val assignedDriverUid = data["assignedDriverUid"]?.toString()
      // A missing assignedDriverUid makes this false.
      json.put("cancelledByDriver", cancelledByUid == assignedDriverUid)
    } ?: json.put("cancelledByDriver", false)
    // Quién disparó el SOS activo y el estado de su caso.
    data["activeSosTriggeredByRole"]?.let { json.put("activeSosTriggeredByRole", it.toString()) }
    data["sosCaseStatus"]?.let { json.put("sosCaseStatus", it.toString()) }
    // Punto real de fin del viaje y si se completó antes de tiempo.
    ridePoint(data["actualDropoff"])?.let { json.put("actualDropoff", it) }
    // Always present. It is false unless the field is exactly true.
    json.put("completedEarly", data["completedEarly"] == true)
    // Fecha de finalización (ms epoch).
    (data["completedAt"] as? Timestamp)
      ?.let { json.put("completedAtMillis", it.toDate().time) }
    return json
  }

  private fun emitDriverSample(rideId: String, sample: DriverSample, source: String) {
    val now = SystemClock.elapsedRealtime()
    // Throttling compares against the last emitted sample. Skipped samples do not replace it.
    if (!DriverSampleUtils.shouldEmit(sample, rideStreamLastSample, now)) return
    // elapsedRealtime is monotonic, so clock changes do not affect spacing.
    rideStreamLastSample = sample.withEmittedAt(now)
    val json = JSObject()
    json.put("rideId", rideId)
    json.put("lat", sample.lat)
    json.put("lng", sample.lng)
    sample.accuracy?.let { json.put("accuracy", it.toDouble()) }
    sample.bearing?.let { json.put("bearing", it.toDouble()) }
    sample.speedMps?.let { json.put("speedMps", it.toDouble()) }
    sample.capturedAtMs?.let { json.put("capturedAtMs", it.toLong()) }
    sample.sequence?.let { json.put("sequence", it.toLong()) }
    sample.deviceHash?.let { json.put("deviceHash", it) }
    json.put("source", source)
    // Not retained. Samples sent with no listener attached are dropped.
    notifyListeners("driverLocationChanged", json, false)
  }

  private fun emitPushAction(intent: Intent) {
    val json = JSObject()
    val keys = listOf(
      "type", "rideId", "offerId", "messageId", "sosId", "ticketId",
      "status", "rideStatus", "count",
    )
    for (key in keys) {
      intent.getStringExtra(key)?.let { json.put(key, it) }
    }
    // Intents with none of these extras are ignored and left unchanged.
    if (json.length() > 0) {
      // Clears every notification of the app, not just the one tapped.
      context.getSystemService(NotificationManager::class.java).cancelAll()
      // Retained until a listener attaches, so a tap before the web layer is ready is still
      // delivered.
      notifyListeners("pushAction", json, true)
      // Quita los extras ya entregados para no reemitirlos.
      for (key in keys) {
        intent.removeExtra(key)
      }
    }
  }

  // Recorte cuadrado centrado en el rostro detectado; sin rostro, en el centro de la imagen.
  private fun faceCenteredSquare(bitmap: Bitmap): Rect {
    var side = min(bitmap.width, bitmap.height).toFloat()
    var centerX = bitmap.width / 2.0f
    var centerY = bitmap.height / 2.0f
    try {
      // Caps the longer side at 640 px and never upscales. For example, 1280x960 gives a scale of
      // 0.5 and a 640x480 image, while 500x400 stays as it is.
      val scale = min(1.0f, 640.0f / max(bitmap.width, bitmap.height))
      var scaledWidth = (bitmap.width * scale).toInt()
      // FaceDetector exige un ancho par.
      if (scaledWidth % 2 == 1) {
        scaledWidth--
      }
      val scaledHeight = (bitmap.height * scale).toInt()
      val scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
        .copy(Bitmap.Config.RGB_565, false)
      val faces = arrayOfNulls<FaceDetector.Face>(1)
      val found = FaceDetector(scaledWidth, scaledHeight, 1).findFaces(scaled, faces)
      val face = faces[0]
      if (found > 0 && face != null && face.confidence() >= 0.3f) {
        val midPoint = PointF()
        face.getMidPoint(midPoint)
        // Dividing by scale maps detector coordinates back to the full-size bitmap.
        val eyesDistance = face.eyesDistance() / scale
        centerX = midPoint.x / scale
        // Moves the center below the eye midpoint by 0.45 eye distances, so the crop is not
        // centered on the eyes.
        centerY = midPoint.y / scale + 0.45f * eyesDistance
        // The side is 5.4 eye distances, at least half the short side and at most the whole short
        // side. On 1000x800 with 100 px between the eyes, 540 is used. With 50 px, 270 is raised
        // to 400.
        side = min(side, max(eyesDistance * 5.4f, 0.5f * side))
      }
    } catch (e: Throwable) {
    }
    val half = side / 2.0f
    // Side never exceeds the short side, so the upper bound is never negative and the square stays
    // inside the bitmap.
    val left = (centerX - half).coerceIn(0f, bitmap.width - side)
    val top = (centerY - half).coerceIn(0f, bitmap.height - side)
    return Rect(
      left.toInt(),
      top.toInt(),
      (left + side).toInt().coerceAtMost(bitmap.width),
      (top + side).toInt().coerceAtMost(bitmap.height),
    )
  }

  fun finishSignIn(call: PluginCall) {
    SignInSession.complete(context).addOnCompleteListener(SignInCompleteListener(call, this))
  }

  fun firebaseStatus(): JSObject {
    val configured = DorravexApplication.isFirebaseConfigured(context)
    // FirebaseAuth is not touched when Firebase is not configured.
    val user = if (configured) FirebaseAuth.getInstance().currentUser else null
    val json = JSObject()
    json.put("configured", configured)
    json.put("authenticated", user != null)
    user?.uid?.let { json.put("uid", it) }
    user?.email?.let { json.put("email", it) }
    if (user != null) {
      // emailVerified is only sent when there is a user.
      json.put("emailVerified", user.isEmailVerified)
    }
    user?.phoneNumber?.let { json.put("phoneNumber", it) }
    return json
  }

}
