/*
 * Bridges the web layer to native Android and Firebase services for the passenger app. Most
 * @PluginMethod entry points check their arguments, Firebase setup and sign-in, then call a Cloud
 * Function, Firestore, Firebase Auth, Storage or an Android intent. Results come back through
 * small mapping helpers, mostly in the companion object, and failures go through rejectRemote.
 * Calls that change a ride first pass through withOperationalDevicePayload, which adds the
 * installation id and device fields. Firestore listeners are held in registration fields, replaced
 * when restarted and removed on sign-out, account deletion and destroy; the active-ride stream
 * uses rideStreamGeneration to drop late snapshots. Pending Google, phone, camera and picker state
 * is set by one method and read and cleared by a later callback.
 */
package pe.dorravex.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.media.ExifInterface
import android.media.FaceDetector
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.WorkSource
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException
import app.passenger.support.BooleanResultFunction
import app.passenger.support.CredentialClearListener
import app.passenger.support.DriverSample
import app.passenger.support.DriverSampleUtils
import app.passenger.support.GeocodeCallback
import app.passenger.support.LocationFix
import app.passenger.support.LocationRequester
import app.passenger.support.LocationTracker
import app.passenger.support.PhoneVerificationCallback
import app.passenger.support.PluginConsumer
import app.passenger.support.PluginDispatcher
import app.passenger.support.PushTokenRegistrar
import app.passenger.support.SimpleFailureCallback
import app.passenger.support.SuccessDispatcher
import app.passenger.support.TripNotifications
import app.passenger.support.TripTrackingConfig
import app.passenger.support.UpdateDownloader
import apicalls.ApiCallBody
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.internal.TaskApiCall
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.firebase.Firebase
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.Timestamp
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.functions.functions
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.UploadTask
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import language.AppLanguage
import location.LocationSettingsRequest
import locationapi.LocationApis
import locationapi.SettingsApiClient
import locationsettings.SettingsCheckRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Plugin Capacitor expuesto como `DorravexNative`.
 *
 * Cada método valida los parámetros antes de iniciar la operación nativa y
 * resuelve o rechaza la llamada de Capacitor.
 *
 * Puente explícito entre WebView y servicios nativos.
 *
 * Capacitor requests and checks permissions by these aliases, so renaming one changes the names
 * the JavaScript side must use.
 */
// Capacitor plugin for the passenger app: location reads, push registration, update downloads,
// external links, support messaging, photo capture and ride quotes.
@CapacitorPlugin(
    name = "DorravexNative",
    permissions = [
        Permission(
            alias = "location",
            strings = [
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ],
        ),
        Permission(
            alias = "notifications",
            strings = [Manifest.permission.POST_NOTIFICATIONS],
        ),
    ],
)
class DorravexNativePlugin : Plugin() {
    /**
     * Listener on the rides/{rideId} document, set by startActiveRideListener.
     * stopActiveRideListener removes it, and onActiveRideSnapshot removes it itself when the
     * ride's passengerUid is not the signed-in user.
     */
    private var activeRideRegistration: ListenerRegistration? = null
    /**
     * Listener on rides/{rideId}/live/driver. It is null while a retry is waiting after an error,
     * which is why syncLiveLocationListener counts either this field or liveLocationRetry as
     * "already following this ride".
     */
    private var liveLocationRegistration: ListenerRegistration? = null
    /**
     * Delayed Runnable posted on rideStreamHandler by scheduleLiveLocationRetry. It is kept so it
     * can be removed before a newer retry is posted, and when stopLiveLocationListener runs.
     */
    private var liveLocationRetry: Runnable? = null
    /**
     * Number of consecutive live-location errors, used as the backoff exponent.
     * onLiveLocationSnapshot resets it to 0 on any snapshot without an error, and
     * stopLiveLocationListener resets it as well.
     */
    private var liveLocationRetryAttempt: Int = 0
    /**
     * Ride that the live-location listener follows. It is set before the listener is attached and
     * cleared in stopLiveLocationListener; snapshots and retries carrying another ride id are
     * ignored.
     */
    private var liveLocationRideId: String? = null
    /**
     * Assigned in load() through bridge.registerForActivityResult. Its results arrive in
     * passengerPhotoPickerResult.
     */
    private lateinit var passengerPhotoPickerLauncher: ActivityResultLauncher<PickVisualMediaRequest>
    /**
     * Google credential kept after a sign-in collision, so the next successful email sign-in can
     * link it. It is cleared when linking succeeds, when the provider is already linked, when the
     * emails differ, and on signOut.
     */
    @JvmField var pendingGoogleCredential: AuthCredential? = null
    /**
     * Email reported by the collision error. linkPendingGoogleCredentialOrFinish compares it,
     * ignoring case, with the email used to sign in.
     */
    @JvmField var pendingGoogleEmail: String? = null
    /**
     * Temporary capture file in the cache directory. It is set only once the camera intent has
     * resolved to an app; passengerCameraResult clears it and deletes the file on every outcome.
     */
    private var pendingPassengerCameraFile: File? = null
    /**
     * FileProvider Uri of the capture file, handed to the camera app as EXTRA_OUTPUT and read back
     * in passengerCameraResult.
     */
    private var pendingPassengerCameraUri: Uri? = null
    /**
     * callbackId of the call saved for the photo picker. While it is non-null a second picker
     * request is rejected with PHOTO_SELECTION_BUSY.
     */
    private var pendingPassengerPhotoPickerCallId: String? = null
    // Token de reenvío del último SMS de verificación.
    @JvmField var pendingPhoneResendingToken: PhoneAuthProvider.ForceResendingToken? = null
    // Conserva el verificationId del último OTP solicitado.
    @JvmField var pendingPhoneVerificationId: String? = null
    /**
     * Listener on rides/{rideId}/messages. startRideMessageListener replaces it, and the stop
     * calls remove it.
     */
    private var rideMessagesRegistration: ListenerRegistration? = null
    /**
     * JSON text of the ride, without live points, that was last sent as activeRideChanged. If a
     * new snapshot renders to the same text, only the driver position is emitted for it.
     */
    private var rideStreamFingerprint: String? = null
    @Volatile private var rideStreamGeneration: Int = 0
    // Última muestra del conductor emitida; sirve para filtrar las siguientes.
    private var rideStreamLastSample: DriverSample? = null
    /**
     * Listener on supportTickets/{ticketId}/messages, set by startSupportMessageListener.
     */
    private var supportMessagesRegistration: ListenerRegistration? = null
    /**
     * Listener on the user's supportTickets query, set by startSupportTicketListener.
     */
    private var supportTicketsRegistration: ListenerRegistration? = null
    /**
     * Runnables posted here run on the main thread. One main-looper handler is shared by the
     * ticket listener and the active-ride stream; live-location retries are posted here too.
     */
    private val rideStreamHandler = Handler(Looper.getMainLooper())
    /**
     * Allowed values for a point's "source" field. callablePoint drops any other value before
     * sending, and ridePoint drops it when reading Firestore data.
     */
    private val PICKUP_SOURCES = setOf("gps", "pin", "place")

    /**
     * Request code passed to startResolutionForResult when the location settings dialog is shown.
     */
    private val LOCATION_SETTINGS_REQUEST_CODE = 7220

    /**
     * Accepts 8 to 64 letters, digits or hyphens. sendRideMessage drops a clientMessageId that
     * does not match rather than rejecting the message.
     */
    private val CLIENT_MESSAGE_ID = Regex("^[A-Za-z0-9-]{8,64}$")

    /**
     * Functions error codes whose own server message rejectRemote may show to the user. Other
     * codes, such as INTERNAL, UNAVAILABLE or PERMISSION_DENIED, always use the caller's fixed
     * Spanish message.
     */
    private val userFacingFunctionCodes = setOf(
            FirebaseFunctionsException.Code.FAILED_PRECONDITION,
            FirebaseFunctionsException.Code.ALREADY_EXISTS,
            FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED,
            FirebaseFunctionsException.Code.DEADLINE_EXCEEDED,
            FirebaseFunctionsException.Code.INVALID_ARGUMENT,
            FirebaseFunctionsException.Code.OUT_OF_RANGE,
            FirebaseFunctionsException.Code.ABORTED,
            FirebaseFunctionsException.Code.DATA_LOSS
        )

    /**
     * Shared path for the identity callables. It rejects locally when Firebase is not configured
     * or nobody is signed in, then calls the named function; resolveIdentityResult flattens the
     * result and rejectIdentity maps any failure to IDENTITY_FAILED.
     */
    private fun callIdentityFunction(
        call: PluginCall,
        name: String,
        payload: Map<String, Any?>,
    ) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            // Rejects before any network call, so a signed-out user never reaches the callable.
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        FirebaseFunctions.getInstance().getHttpsCallable(name).call(payload)
            .addOnSuccessListener { result -> resolveIdentityResult(call, result) }
            .addOnFailureListener { rejectIdentity(call, it) }
    }

    /**
     * Single reject code for every identity callable failure. rejectRemote can still swap in the
     * server message and adds functionsCode and network details.
     */
    fun rejectIdentity(call: PluginCall, error: Exception) {
        rejectRemote(call, "No pudimos confirmar tu identidad. Inténtalo otra vez.", "IDENTITY_FAILED", error)
    }

    /**
     * Converts a JS point into the callable map, or null when lat or lng is missing or not finite;
     * callers treat null as invalid input. Example: {lat:-12.05, lng:-77.04, accuracy:9000,
     * source:"map"} gives {lat, lng} only, because 9000 is above 5000 and "map" is not in
     * PICKUP_SOURCES.
     */
    private fun callablePoint(value: JSObject?): Map<String, Any?>? {
        if (value == null || !value.has("lat") || !value.has("lng")) return null
        // NaN as the default makes a missing or non-numeric coordinate fail the isFinite check
        // below.
        val latitude = value.optDouble("lat", Double.NaN)
        val longitude = value.optDouble("lng", Double.NaN)
        if (!latitude.isFinite() || !longitude.isFinite()) return null

        val payload = mutableMapOf<String, Any?>("lat" to latitude, "lng" to longitude)
        // Blank text fields are omitted instead of being sent as empty strings.
        val addressText = value.optString("addressText").trim()
        if (addressText.isNotEmpty()) payload["addressText"] = addressText
        val reference = value.optString("reference").trim()
        if (reference.isNotEmpty()) payload["reference"] = reference
        // Accuracy is kept only when finite and between 0 and 5000 metres inclusive; any other
        // value drops the key.
        value.optDouble("accuracy", Double.NaN).takeIf { it.isFinite() && it in 0.0..5_000.0 }?.let {
            payload["accuracy"] = it
        }
        val source = value.optString("source").trim()
        if (source in PICKUP_SOURCES) payload["source"] = source
        // Only true is forwarded; false and an absent flag both leave the key out.
        if (value.optBoolean("adjustedByUser", false)) payload["adjustedByUser"] = true
        return payload
    }

    /**
     * Runs inside withOperationalDevicePayload, so the payload already carries the installation
     * and device fields. rideId is passed on so resolveRideChange can fall back to it when the
     * server omits it.
     */
    fun callChangeRideDestination(call: PluginCall, rideId: String, protectedPayload: Map<String, Any?>) {
        FirebaseFunctions.getInstance().getHttpsCallable("changeRideDestination").call(protectedPayload)
            .addOnSuccessListener { result -> resolveRideChange(call, rideId, result) }
            .addOnFailureListener { error -> rejectDestinationChange(call, error) }
    }

    fun rejectDestinationChange(call: PluginCall, error: Exception) {
        // A null result here means the failure did not come from Cloud Functions (for example a
        // network error), so no code name or details are available.
        val functionError = error as? FirebaseFunctionsException
        // The remote code's enum name becomes lower-case with hyphens, so
        // FAILED_PRECONDITION reaches JS as "failed-precondition". Errors that are not a
        // FirebaseFunctionsException get the upper-case fallback instead, so callers can see both
        // styles.
        val code = functionError?.code
            ?.name
            ?.lowercase(Locale.ROOT)
            ?.replace('_', '-')
            ?: "DESTINATION_CHANGE_FAILED"
        // Only String keys with non-null values are copied from the server's details map;
        // rejectRemote then adds functionsCode and network to the same object.
        val details = JSObject()
        (functionError?.details as? Map<*, *>)?.forEach { (key, value) ->
            if (key is String && value != null) details.put(key, value)
        }
        rejectRemote(call, "No fue posible cambiar el destino.", code, error, details)
    }

    /**
     * Pickup counterpart of callChangeRideDestination, sharing resolveRideChange for success.
     */
    fun callChangeRidePickup(call: PluginCall, rideId: String, protectedPayload: Map<String, Any?>) {
        FirebaseFunctions.getInstance().getHttpsCallable("changeRidePickup").call(protectedPayload)
            .addOnSuccessListener { result -> resolveRideChange(call, rideId, result) }
            .addOnFailureListener { error -> rejectPickupChange(call, error) }
    }

    /**
     * Same mapping as rejectDestinationChange. The fallback code is PICKUP_CHANGE_FAILED, and
     * server details travel along in the reject data.
     */
    fun rejectPickupChange(call: PluginCall, error: Exception) {
        val functionError = error as? FirebaseFunctionsException
        val code = functionError?.code
            ?.name
            ?.lowercase(Locale.ROOT)
            ?.replace('_', '-')
            ?: "PICKUP_CHANGE_FAILED"
        val details = JSObject()
        (functionError?.details as? Map<*, *>)?.forEach { (key, value) ->
            if (key is String && value != null) details.put(key, value)
        }
        rejectRemote(call, "No fue posible cambiar el punto de recojo.", code, error, details)
    }

    /**
     * Failure handler for checkPassengerAvailability.
     */
    fun rejectPassengerAvailability(call: PluginCall, error: Exception) {
        rejectRemote(
            call,
            "No fue posible comprobar conductores cercanos.",
            "PASSENGER_AVAILABILITY_FAILED",
            error,
        )
    }

    /**
     * Failure handler for checkPhoneRegistrationAvailability.
     */
    fun rejectPhoneRegistrationAvailability(call: PluginCall, error: Exception) {
        rejectRemote(
            call,
            "No pudimos revisar este número.",
            "PHONE_AVAILABILITY_FAILED",
            error,
        )
    }

    /**
     * Runs after the device fields are added. resolveEarlyCompletion uses rideId when the server
     * result lacks one.
     */
    fun callCompleteRideEarly(call: PluginCall, rideId: String, protectedPayload: Map<String, Any?>) {
        FirebaseFunctions.getInstance().getHttpsCallable("completeRideEarly").call(protectedPayload)
            .addOnSuccessListener { result -> resolveEarlyCompletion(call, rideId, result) }
            .addOnFailureListener { rejectEarlyCompletion(call, it) }
    }

    /**
     * Failure handler for completeRideEarly.
     */
    fun rejectEarlyCompletion(call: PluginCall, error: Exception) {
        rejectRemote(
            call,
            "No fue posible terminar el viaje.",
            "EARLY_COMPLETION_FAILED",
            error,
        )
    }

    /**
     * Second step of createPassengerAccount: the user now exists, so a verification email is sent.
     * A failure to send still rejects (EMAIL_VERIFICATION_FAILED) even though the account has been
     * created.
     */
    fun finishPassengerAccountCreation(call: PluginCall, result: AuthResult) {
        val account = result.user
        // A success without a user is treated as a creation failure.
        if (account == null) {
            call.reject("No fue posible crear la cuenta.", "ACCOUNT_CREATION_FAILED", null, null)
            return
        }
        sendDorravexEmailVerification(
            account,
            { call.resolve(firebaseStatus()) },
            { rejectVerificationAfterCreation(call, it) },
        )
    }

    /**
     * ok is true unless the server sends exactly false; a missing url becomes an empty string.
     */
    private fun rideShareLinkResponse(data: Map<*, *>?): JSObject =
        JSObject().apply {
            put("ok", data?.get("ok") != false)
            put("url", data?.get("url")?.toString() ?: "")
        }

    /**
     * Failure handler for createSupportTicket.
     */
    fun rejectSupportTicket(call: PluginCall, error: Exception) {
        rejectRemote(call, "No fue posible crear la consulta.", "SUPPORT_CREATE_FAILED", error)
    }

  /**
   * Local cleanup after the server deleted the account: stop the trip service and every listener,
   * sign out, then clear Credential Manager state. The call resolves only after the credential
   * clear finishes, whether it succeeds or fails.
   */
  fun onMyAccountDeleted(call: PluginCall, result: HttpsCallableResult) {
    TripNotifications.stopTrackingService(context)
    stopActiveRideListener()
    stopRideMessagesListener()
    stopSupportTicketsListener()
    stopSupportMessagesListener()
    FirebaseAuth.getInstance().signOut()
    // Read now, because the call resolves later inside the credential callback.
    val data = result.data as? Map<*, *>
    val onCleared = { resolveAccountDeleted(call, data) }
    // Limpia también el estado de credenciales guardado antes de responder.
    CredentialManager.create(context).clearCredentialStateAsync(
      ClearCredentialStateRequest(),
      CancellationSignal(),
      ContextCompat.getMainExecutor(context),
      object : CredentialManagerCallback<Void?, ClearCredentialException> {
        // Success and error both resolve, so a failed credential clear never turns a completed
        // deletion into a rejection.
        override fun onResult(result: Void?) = onCleared()

        override fun onError(e: ClearCredentialException) = onCleared()
      },
    )
  }

  /**
   * firebaseStatus runs after signOut, so it reports authenticated false. The server's
   * accountStatus is used when present, otherwise "deleted".
   */
  fun resolveAccountDeleted(call: PluginCall, data: Map<*, *>?) {
    val status = firebaseStatus()
    status.put("accountDeleted", true)
    // Only a literal true from the server counts.
    status.put("evidencePreserved", data?.get("evidencePreserved") == true)
    status.put("accountStatus", data?.get("accountStatus")?.toString() ?: "deleted")
    call.resolve(status)
  }

  /**
   * Failure handler for deleteMyAccount; no local state is cleared on this path.
   */
  fun onMyAccountDeleteFailed(call: PluginCall, error: Exception) {
    rejectRemote(call, "No pudimos eliminar tu cuenta en este momento.", "ACCOUNT_DELETE_FAILED", error)
  }

  /**
   * Success handler for deletePassengerPlace; the server result is not read.
   */
  private fun onPassengerPlaceDeleted(call: PluginCall) {
    call.resolveFlag("ok", true)
  }

  /**
   * Failure handler for deletePassengerPlace.
   */
  fun onPassengerPlaceDeleteFailed(call: PluginCall, error: Exception) {
    rejectRemote(call, "No pudimos eliminar este lugar.", "PASSENGER_PLACE_DELETE_FAILED", error)
  }

  /**
   * Failure handler for deletePassengerTrustedContact.
   */
  fun onPassengerTrustedContactDeleteFailed(call: PluginCall, error: Exception) {
    rejectRemote(call, "No pudimos eliminar esta persona.", "TRUSTED_CONTACT_DELETE_FAILED", error)
  }

  /**
   * Final step of discardUnverifiedAccount on every path; the resolved status reflects the
   * signed-out state.
   */
  fun finishDiscardUnverifiedAccount(auth: FirebaseAuth, call: PluginCall) {
    auth.signOut()
    call.resolve(firebaseStatus())
  }

  /**
   * Builds the activeRideChanged payload from a ride document. With includeLive false the
   * passenger and driver live points are left out, which onActiveRideSnapshot uses so the
   * fingerprint ignores position changes.
   */
  private fun documentToActiveRide(
    rideId: String,
    data: Map<String, Any?>,
    includeLive: Boolean = true,
  ): JSObject {
    val json = JSObject()
    json.put("id", rideId)
    // Missing status becomes an empty string rather than being omitted.
    json.put("status", data["status"]?.toString() ?: "")
    data["serviceType"]?.let { json.put("serviceType", it) }
    // fareAmount is 0.0 when absent or not numeric.
    json.put("fareAmount", (data["fareAmount"] as? Number)?.toDouble() ?: 0.0)
    json.put("paymentMethod", data["paymentMethod"]?.toString() ?: "")
    ridePoint(data["origin"])?.let { json.put("origin", it) }
    ridePoint(data["destination"])?.let { json.put("destination", it) }
    if (includeLive) {
      ridePoint(data["passengerLiveLocation"])
        ?.let { json.put("passengerLiveLocation", it) }
    }
    // Unchecked cast; a non-map value yields null, and the passenger fields fall back below.
    val assignedPassenger = data["assignedPassenger"] as? Map<String, Any?>
    json.put("passengerName", assignedPassenger?.get("displayName")?.toString() ?: "")
    // Only a literal true counts.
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
    // Same non-blank rule as completionClassification above.
    data["completedBy"]?.toString()?.takeIf { it.isNotBlank() }
      ?.let { json.put("completedBy", it) }
    data["statusBeforeAutoClose"]?.toString()?.takeIf { it.isNotBlank() }
      ?.let { json.put("statusBeforeAutoClose", it) }
    // Added only when true, so JS sees absent rather than false.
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
    // Flags below are added only when true.
    if (data["shareTrackingActive"] == true) json.put("shareTrackingActive", true)
    if (data["separationPending"] == true) json.put("separationPending", true)
    // Info del conductor asignado.
    val assignedDriver = data["assignedDriver"] as? Map<String, Any?>
    // Each driver field is added only when the assigned-driver map has it.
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
      // Compared as strings. A missing assignedDriverUid never equals a non-blank cancelledByUid,
      // so cancelledByDriver is false in that case.
      val assignedDriverUid = data["assignedDriverUid"]?.toString()
      json.put("cancelledByDriver", cancelledByUid == assignedDriverUid)
    } ?: json.put("cancelledByDriver", false)
    // Quién disparó el SOS activo y el estado de su caso.
    data["activeSosTriggeredByRole"]?.let { json.put("activeSosTriggeredByRole", it.toString()) }
    // Raw value turned into text; absent keys are omitted.
    data["sosCaseStatus"]?.let { json.put("sosCaseStatus", it.toString()) }
    // Punto real de fin del viaje y si se completó antes de tiempo.
    ridePoint(data["actualDropoff"])?.let { json.put("actualDropoff", it) }
    // Always present, false unless the document holds true.
    json.put("completedEarly", data["completedEarly"] == true)
    // Fecha de finalización (ms epoch).
    (data["completedAt"] as? Timestamp)
      ?.let { json.put("completedAtMillis", it.toDate().time) }
    return json
  }

  /**
   * Sends driverLocationChanged for one driver sample. It is fed from the ride document ("ride")
   * and from the live/driver document ("live"), and uses elapsedRealtime as the receipt clock.
   */
  private fun emitDriverSample(rideId: String, sample: DriverSample, source: String) {
    val now = SystemClock.elapsedRealtime()
    // Only a sample newer than the last emitted one is sent. Skipped samples do not replace it.
    if (!DriverSampleUtils.isNewerThan(sample, rideStreamLastSample, now)) return
    // The stored copy carries the receipt time, so the next isNewerThan compares against this
    // sample.
    rideStreamLastSample = sample.withReceivedAt(now)
    val json = JSObject()
    json.put("rideId", rideId)
    json.put("lat", sample.lat)
    json.put("lng", sample.lng)
    // Optional sample fields are added only when the sample has them.
    sample.accuracy?.let { json.put("accuracy", it.toDouble()) }
    sample.bearing?.let { json.put("bearing", it.toDouble()) }
    sample.speedMps?.let { json.put("speedMps", it.toDouble()) }
    sample.capturedAtMs?.let { json.put("capturedAtMs", it.toLong()) }
    sample.sequence?.let { json.put("sequence", it.toLong()) }
    sample.deviceHash?.let { json.put("deviceHash", it) }
    json.put("source", source)
    // retainUntilConsumed is false: positions are not queued for listeners that attach later.
    notifyListeners("driverLocationChanged", json, false)
  }

  /**
   * Turns notification extras on a launch or new intent into a pushAction event. Only the listed
   * string extras are read.
   */
  private fun emitPushAction(intent: Intent) {
    val json = JSObject()
    val keys = listOf(
      "type", "rideId", "offerId", "messageId", "sosId", "ticketId",
      "status", "rideStatus", "count",
    )
    for (key in keys) {
      intent.getStringExtra(key)?.let { json.put(key, it) }
    }
    // Nothing happens when no listed extra is present. Otherwise every notification of this app is
    // cancelled and the event is retained until JS consumes it.
    if (json.length() > 0) {
      context.getSystemService(NotificationManager::class.java)?.cancelAll()
      notifyListeners("pushAction", json, true)
      // Quita los extras ya entregados para no reemitirlos.
      for (key in keys) {
        intent.removeExtra(key)
      }
    }
  }

  // Recorte cuadrado centrado en el rostro detectado; sin rostro, en el centro de la imagen.
  private fun faceCenteredSquare(bitmap: Bitmap): Rect {
    // Defaults: a square of the shorter side centred on the image, used whenever no face is found.
    var side = min(bitmap.width, bitmap.height).toFloat()
    var centerX = bitmap.width / 2.0f
    var centerY = bitmap.height / 2.0f
    try {
      // Downscale so the longer edge is at most 640 px; never upscales. Example: 3000x4000 gives
      // scale 0.16 and a 480x640 copy.
      val scale = min(1.0f, 640.0f / max(bitmap.width, bitmap.height))
      var scaledWidth = (bitmap.width * scale).toInt()
      // FaceDetector exige un ancho par.
      if (scaledWidth % 2 == 1) {
        scaledWidth--
      }
      val scaledHeight = (bitmap.height * scale).toInt()
      // FaceDetector needs an RGB_565 bitmap, hence the copy.
      val scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
        .copy(Bitmap.Config.RGB_565, false)
      // Asks for at most one face.
      val faces = arrayOfNulls<FaceDetector.Face>(1)
      val found = FaceDetector(scaledWidth, scaledHeight, 1).findFaces(scaled, faces)
      val face = faces[0]
      // Faces with confidence below 0.3 are ignored and the centred default stays.
      if (found > 0 && face != null && face.confidence() >= 0.3f) {
        val midPoint = PointF()
        face.getMidPoint(midPoint)
        // Dividing by scale maps the detector's measurements back to full-resolution pixels.
        val eyesDistance = face.eyesDistance() / scale
        centerX = midPoint.x / scale
        // Moves the centre below the eyes by 0.45 eye distances, so the crop takes in more of the
        // face below the eyes.
        centerY = midPoint.y / scale + 0.45f * eyesDistance
        // Side is 5.4 eye distances, at least half the shorter edge and at most the whole shorter
        // edge. Example: on 3000x4000 with eyes 100 px apart, 540 is raised to 1500.
        side = min(side, max(eyesDistance * 5.4f, 0.5f * side))
      }
    } catch (e: Throwable) {
    }
    // Clamping keeps the square inside the image; the upper bounds never go negative because side
    // never exceeds either dimension.
    val half = side / 2.0f
    val left = (centerX - half).coerceIn(0f, bitmap.width - side)
    val top = (centerY - half).coerceIn(0f, bitmap.height - side)
    // Right and bottom are truncated to int, then capped at the bitmap size.
    return Rect(
      left.toInt(),
      top.toInt(),
      (left + side).toInt().coerceAtMost(bitmap.width),
      (top + side).toInt().coerceAtMost(bitmap.height),
    )
  }

  /**
   * Common end of every successful sign-in: push registration runs, and its completion is handed
   * to CredentialClearListener with this call and plugin.
   */
  fun finishSignIn(call: PluginCall) {
    (PushTokenRegistrar.registerForPush(context) as Task<Void>).addOnCompleteListener(CredentialClearListener(call, this))
  }

  /**
   * Reports Firebase setup and the signed-in user. FirebaseAuth is not touched when Firebase is
   * not configured.
   */
  fun firebaseStatus(): JSObject {
    val configured = DorravexApplication.isFirebaseConfigured(context)
    val user = if (configured) FirebaseAuth.getInstance().currentUser else null
    val json = JSObject()
    json.put("configured", configured)
    json.put("authenticated", user != null)
    user?.uid?.let { json.put("uid", it) }
    user?.email?.let { json.put("email", it) }
    // emailVerified is present only when a user exists; uid, email and phone are present only when
    // non-null.
    if (user != null) {
      json.put("emailVerified", user.isEmailVerified)
    }
    user?.phoneNumber?.let { json.put("phoneNumber", it) }
    return json
  }

    // Missing policy fields fall back to the installed version.
    private fun getMobileReleasePolicy(
        call: PluginCall,
        track: String,
        installedVersionCode: Int,
        request: Task<HttpsCallableResult>
    ) {
        // Builds the policy response. The app, track, installed version and distribution fields
        // are always filled locally.
        request.addOnSuccessListener { result ->
            val policy = result.data as? Map<*, *>
            call.resolve(JSObject().apply {
                put("app", "passenger")
                put("track", track)
                put("installedVersionCode", installedVersionCode)
                put("installedVersionName", DorravexApplication.version)
                // Absent status and reason read as "current".
                put("status", policy?.get("status")?.toString() ?: "current")
                put("reason", policy?.get("reason")?.toString() ?: "current")
                // Absent version codes default to the installed code, so an empty policy reports
                // no update.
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
                put("bytes", (policy?.get("bytes") as? Number)?.toLong() ?: 0L)
                // checkedAtMillis falls back to the local clock when the server omits it.
                put("checkedAtMillis", (policy?.get("checkedAtMillis") as? Number)?.toLong() ?: System.currentTimeMillis())
            })
        }.addOnFailureListener { error: Exception -> rejectReleasePolicy(call, error) }
    }

    private fun getPassengerAccountState(call: PluginCall, request: Task<HttpsCallableResult>) {
        // Success handler mapping is resolvePassengerAccountState.
        request.addOnSuccessListener { result -> resolvePassengerAccountState(call, result) }
            .addOnFailureListener { error: Exception -> rejectPassengerAccountState(call, error) }
    }

    private fun geocodePassengerDestination(call: PluginCall, request: Task<HttpsCallableResult>) {
        // Uses resolveDestinationGeocode for success and rejectDestinationSearch for failure.
        request.addOnSuccessListener { result -> resolveDestinationGeocode(call, result) }
            .addOnFailureListener { error: Exception -> rejectDestinationSearch(call, error) }
    }

    /**
     * Failure handler for geocodePassengerDestination.
     */
    fun rejectDestinationSearch(call: PluginCall, error: Exception) {
        rejectRemote(call, "No fue posible buscar ese destino.", "DESTINATION_SEARCH_FAILED", error)
    }

    private fun getMyReferralSummary(call: PluginCall, request: Task<HttpsCallableResult>) {
        // Uses resolveReferralSummary for success and rejectReferralSummary for failure.
        request.addOnSuccessListener { result -> resolveReferralSummary(call, result) }
            .addOnFailureListener { error: Exception -> rejectReferralSummary(call, error) }
    }

    /**
     * Failure handler for getMyReferralSummary.
     */
    fun rejectReferralSummary(call: PluginCall, error: Exception) {
        rejectRemote(call, "No pudimos cargar tu código. Inténtalo otra vez.", "REFERRAL_SUMMARY_FAILED", error)
    }

    // A failed lookup still resolves, with an empty unit list.
    private fun getNearbyUnitsPreview(call: PluginCall, request: Task<HttpsCallableResult>) {
        request.addOnSuccessListener { result -> resolveNearbyUnitsPreview(call, result) }
            .addOnFailureListener { error: Exception -> resolveNearbyUnitsUnavailable(call, error) }
    }

    // Remote values override the built-in defaults.
    private fun getOnboardingRuntimeConfig(call: PluginCall, request: Task<HttpsCallableResult>) {
        // Each value in the result replaces the built-in default of the same name; values are
        // passed through without type checks, except the map zoom, which must be numeric.
        request.addOnSuccessListener { result ->
            val config = result.data as? Map<*, *>
            call.resolve(JSObject().apply {
                // schemaVersion defaults to 1 when absent.
                put("schemaVersion", config?.get("schemaVersion") ?: 1)
                // A missing or non-numeric zoom becomes 15.75.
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
        }.addOnFailureListener { error: Exception -> rejectOnboardingRuntimeConfig(call, error) }
    }

    /**
     * Failure handler for getOnboardingRuntimeConfig.
     */
    fun rejectOnboardingRuntimeConfig(call: PluginCall, error: Exception) {
        rejectRemote(call, "No pudimos cargar la ayuda del registro.", "ONBOARDING_CONFIG_FAILED", error)
    }

    // ── Tus lugares ──────────────────────────────────────────────────────
    private fun resolvePassengerPlaces(call: PluginCall, result: HttpsCallableResult) {
        // Maps the getPassengerPlaces result. A missing or non-list "places" yields an empty
        // array.
        val response = result.data as? Map<*, *>
        val places = (response?.get("places") as? List<*>) ?: emptyList<Any?>()
        val payload = JSObject()
        val array = JSArray()
        for (item in places) {
            // Entries that are not maps are skipped.
            val p = item as? Map<*, *> ?: continue
            val location = p["location"] as? Map<*, *>
            val o = JSObject()
            o.put("id", p["id"]?.toString() ?: "")
            o.put("kind", p["kind"]?.toString() ?: "")
            o.put("name", p["name"]?.toString() ?: "")
            o.put("addressText", p["addressText"]?.toString() ?: "")
            p["updatedAt"]?.let { o.put("updatedAt", it.toString()) }
            // location is included only when the place has a location map.
            if (location != null) {
                val l = JSObject()
                l.put("lat", (location["lat"] as? Number)?.toDouble())
                l.put("lng", (location["lng"] as? Number)?.toDouble())
                o.put("location", l)
            }
            array.put(o)
        }
        payload.put("places", array)
        call.resolve(payload)
    }

    // ── Historial de viajes ──────────────────────────────────────────────
    fun resolvePassengerRideHistory(call: PluginCall, snap: QuerySnapshot) {
        // Documents keep the query order: newest first, at most 8.
        val rides: List<JSObject> = snap.documents.map { doc ->
            val createdAt = doc.getTimestamp("createdAt")
            JSObject().apply {
                put("id", doc.id)
                put("status", doc.getString("status") ?: "")
                put("serviceType", doc.getString("serviceType") ?: "")
                put("fareAmount", doc.get("fareAmount", Number::class.java)?.toDouble() ?: 0.0)
                ridePoint(doc.get("origin"))?.let { put("origin", it) }
                ridePoint(doc.get("destination"))?.let { put("destination", it) }
                // createdAtMillis is 0 when createdAt is missing; the ISO createdAt string is
                // added only when present.
                put("createdAtMillis", createdAt?.toDate()?.time ?: 0L)
                createdAt?.let { put("createdAt", it.toDate().toInstant().toString()) }
            }
        }
        val payload = JSObject()
        val array = JSArray()
        for (ride in rides) array.put(ride)
        payload.put("rides", array)
        call.resolve(payload)
    }

    // ── Opciones de servicio / tarifas ───────────────────────────────────
    private fun resolvePassengerServiceOptions(call: PluginCall, result: HttpsCallableResult) {
        // Maps the service-options result. JSONObject.NULL keeps a key present as null instead of
        // leaving it out.
        val response = result.data as? Map<*, *>
        val options = JSArray()
        val optionList = response?.get("options") as? List<*>
        optionList?.forEach { item ->
            val opt = item as? Map<*, *> ?: return@forEach
            options.put(JSObject().apply {
                put("serviceType", opt["serviceType"]?.toString() ?: "")
                // enabled and available count only a literal true.
                put("enabled", opt["enabled"] == true)
                put("fareAmount", (opt["fareAmount"] as? Number)?.toDouble() ?: JSONObject.NULL)
                put("available", opt["available"] == true)
                put("nearbyCount", (opt["nearbyCount"] as? Number)?.toInt() ?: 0)
                put("pickupEtaMin", (opt["pickupEtaMin"] as? Number)?.toInt() ?: JSONObject.NULL)
            })
        }
        val payload = JSObject().apply {
            put("ok", response?.get("ok") != false)
            put("distanceKm", (response?.get("distanceKm") as? Number)?.toDouble() ?: JSONObject.NULL)
            put("durationMin", (response?.get("durationMin") as? Number)?.toDouble() ?: JSONObject.NULL)
            put("options", options)
            // recommended is null when absent.
            put("recommended", response?.get("recommended")?.toString() ?: JSONObject.NULL)
            // checkedAt is 0 when absent.
            put("checkedAt", (response?.get("checkedAt") as? Number)?.toLong() ?: 0L)
        }
        call.resolve(payload)
    }

    /**
     * Failure handler for getPassengerServiceOptions.
     */
    fun rejectPassengerServiceOptions(call: PluginCall, error: Exception) {
        rejectRemote(call, "No pudimos preparar las opciones de viaje.", "SERVICE_OPTIONS_FAILED", error)
    }

    /**
     * Failure handler for getPassengerTrustedContacts.
     */
    fun rejectPassengerTrustedContacts(call: PluginCall, error: Exception) {
        rejectRemote(call, "No pudimos cargar tus personas de confianza.", "TRUSTED_CONTACTS_FAILED", error)
    }

    // ── Tarjeta del conductor asignado ───────────────────────────────────
    private fun rideParticipantCard(map: Map<*, *>?): JSObject {
        // Builds the driver card from the callable result; optional fields are added only when
        // present.
        val card = JSObject()
        // A fixed display name is used when the result has none.
        card.put("displayName", map?.get("displayName")?.toString() ?: "Conductor Trazo")
        map?.get("profilePhotoUrl")?.let { card.put("profilePhotoUrl", it.toString()) }
        map?.get("serviceType")?.let { card.put("serviceType", it.toString()) }
        map?.get("plate")?.let { card.put("plate", it.toString()) }
        map?.get("vehicleColor")?.let { card.put("vehicleColor", it.toString()) }
        map?.get("vehicleBrand")?.let { card.put("vehicleBrand", it.toString()) }
        map?.get("vehicleModel")?.let { card.put("vehicleModel", it.toString()) }
        (map?.get("vehicleYear") as? Number)?.let { card.put("vehicleYear", it.toInt()) }
        map?.get("vehicleFrontPhotoUrl")?.let { card.put("vehicleFrontPhotoUrl", it.toString()) }
        map?.get("vehicleSidePhotoUrl")?.let { card.put("vehicleSidePhotoUrl", it.toString()) }
        (map?.get("ratingAvg") as? Number)?.let { card.put("ratingAvg", it.toDouble()) }
        (map?.get("ratingCount") as? Number)?.let { card.put("ratingCount", it.toInt()) }
        // founder counts only a literal true.
        card.put("founder", map?.get("founder") == true)
        return card
    }

    // ── Acciones operativas del dispositivo ──────────────────────────────
    private fun invokeOperationalDevice(call: PluginCall, functionName: String, action: String?) {
        // Shared by the claim, state and release device callables. It checks setup and sign-in,
        // then chains the installation id lookup into the function call so one failure listener
        // covers both steps.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        FirebaseInstallations.getInstance().id
            .continueWithTask { task ->
                val installationId = task.result ?: throw IllegalStateException("installation_unavailable")
                // Identifies this device to the backend alongside the requested action.
                val payload = mutableMapOf(
                    "installationId" to installationId,
                    "deviceManufacturer" to Build.MANUFACTURER,
                    "deviceModel" to Build.MODEL,
                    "appVersion" to DorravexApplication.version
                )
                // action is omitted for getOperationalDeviceState and releaseOperationalDevice,
                // which pass null.
                if (action != null) payload["action"] = action
                FirebaseFunctions.getInstance().getHttpsCallable(functionName).call(payload)
            }
            .addOnSuccessListener { call.resolve() }
            .addOnFailureListener { error -> rejectOperationalDevice(call, error) }
    }

    /**
     * Failure handler for invokeOperationalDevice.
     */
    fun rejectOperationalDevice(call: PluginCall, error: Exception) {
        rejectRemote(call, "No pudimos completar la operación.", "OPERATIONAL_DEVICE_FAILED", error)
    }

  /**
   * Shared by ride cancellation (isStateUpdate false) and state updates (true). It checks rideId
   * and then either newState or reason before adding the device fields.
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
    // Kept mutable because withOperationalDevicePayload adds the installation and device fields to
    // this same map.
    val basePayload = mutableMapOf<String, Any?>("rideId" to rideId)
    if (isStateUpdate) {
      val newState = call.getString("newState")?.trim().orEmpty()
      if (newState.isBlank()) {
        call.reject(
          "No pudimos continuar el viaje. Actualiza la pantalla e inténtalo otra vez.",
          "INVALID_RIDE_STATE"
        )
        return
      }
      // newState is forwarded as given; its allowed values are not checked here.
      basePayload["newState"] = newState
    } else {
      val reason = call.getString("reason")?.trim().orEmpty()
      if (reason.isBlank()) {
        call.reject("Indica el motivo de cancelacion.", "INVALID_CANCEL_REASON")
        return
      }
      basePayload["reason"] = reason
      // reasonCode is sent only when 1 to 40 characters after trimming; other values are dropped
      // without rejecting.
      call.getString("reasonCode")?.trim()
        ?.takeIf { it.length in 1..40 }
        ?.let { basePayload["reasonCode"] = it }
    }
    // The callable runs only after the installation id is known; failing to get it rejects with
    // DEVICE_SESSION_UNAVAILABLE.
    withOperationalDevicePayload(call, basePayload) { protectedPayload ->
      val task = FirebaseFunctions.getInstance().getHttpsCallable(functionName).call(protectedPayload)
      task.addOnSuccessListener { response -> resolveRideFunction(call, rideId, response) }
        .addOnFailureListener { exception -> rejectRideFunction(call, isStateUpdate, exception) }
    }
  }

  /**
   * Message and code depend on which action failed.
   */
  fun rejectRideFunction(call: PluginCall, isStateUpdate: Boolean, exception: Exception) {
    rejectRemote(
      call,
      if (isStateUpdate) "No fue posible actualizar el viaje." else "No fue posible cancelar el viaje.",
      if (isStateUpdate) "RIDE_STATE_UPDATE_FAILED" else "RIDE_CANCEL_FAILED",
      exception
    )
  }

  /**
   * Base for the smaller ride actions: it checks setup, sign-in and rideId, merges basePayload,
   * adds the device fields and calls the function. basePayload entries are added after rideId, so
   * a base entry with the same key would replace it.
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
    payload.putAll(basePayload)
    withOperationalDevicePayload(call, payload) { protectedPayload ->
      callSimpleRideCallable(functionName, call, buildResult, protectedPayload)
    }
  }

  /**
   * Resolves with buildResult's object when one is given and returns non-null; otherwise with a
   * default {ok, count, messageId, sosId} object.
   */
  fun callSimpleRideCallable(functionName: String, call: PluginCall, buildResult: ((Any?) -> JSObject?)?, protectedPayload: Map<String, Any?>) {
    val task = FirebaseFunctions.getInstance().getHttpsCallable(functionName).call(protectedPayload)
    task.addOnSuccessListener { response ->
      val data: Map<String, Any?>? = response.data as? Map<String, Any?>
      val callback = buildResult
      // A null buildResult or a null return both lead to the default object below.
      val callbackResult: JSObject? = if (callback != null) callback.invoke(data) else null
      val result = if (callbackResult != null) {
        callbackResult
      } else {
        JSObject().also {
          // ok is true unless the server sends exactly false; the other keys are copied only when
          // present.
          it.put("ok", data?.get("ok")?.let { it != false } ?: true)
          data?.get("count")?.let { count -> it.put("count", count) }
          data?.get("messageId")?.let { messageId -> it.put("messageId", messageId) }
          data?.get("sosId")?.let { sosId -> it.put("sosId", sosId) }
        }
      }
      call.resolve(result)
    }.addOnFailureListener { exception -> rejectSimpleRideAction(call, exception) }
  }

  /**
   * Failure handler shared by every invokeSimpleRideCallable action.
   */
  fun rejectSimpleRideAction(call: PluginCall, exception: Exception) {
    rejectRemote(call, "No fue posible completar la acción del viaje.", "RIDE_ACTION_FAILED", exception)
  }

  /**
   * Shared by markTicketRead and postTicketMessage. Unlike the ride helpers, it does not add
   * device fields.
   */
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
      // Message length is checked after trimming, 1 to 1000 characters.
      if (message.isBlank() || message.length > 1000) {
        call.reject("El mensaje debe tener entre 1 y 1000 caracteres.", "INVALID_SUPPORT_MESSAGE")
        return
      }
      payload["message"] = message
    }
    val task = FirebaseFunctions.getInstance().getHttpsCallable(functionName).call(payload)
    // ticketId is echoed back by resolveSupportAction.
    task.addOnSuccessListener { response -> resolveSupportAction(call, ticketId, response) }
      .addOnFailureListener { exception -> rejectSupportAction(call, exception) }
  }

  /**
   * Failure handler for the support callables.
   */
  fun rejectSupportAction(call: PluginCall, exception: Exception) {
    rejectRemote(call, "No fue posible actualizar soporte.", "SUPPORT_ACTION_FAILED", exception)
  }

  // Follows the cause chain (at most six levels) looking for a connectivity failure.
  private fun isNetworkFailure(error: Throwable): Boolean {
    // Example: a FirebaseFunctionsException whose cause is an IOException is found one level down
    // and returns true.
    var current: Throwable? = error
    var depth = 0
    while (current != null && depth < 6) {
      // Any IOException counts as a connectivity failure, whatever its subclass.
      if (current is FirebaseNetworkException || current is IOException) {
        return true
      }
      if (current is FirebaseFirestoreException) {
        val code = current.code
        if (code == FirebaseFirestoreException.Code.UNAVAILABLE || code == FirebaseFirestoreException.Code.DEADLINE_EXCEEDED) {
          return true
        }
      }
      current = current.cause
      // The depth limit also ends the loop if a cause chain refers back to itself.
      depth++
    }
    return false
  }

  private fun linkPendingGoogleCredentialOrFinish(
    call: PluginCall,
    user: FirebaseUser?,
    email: String
  ) {
    // Called after a successful email sign-in, to link a Google credential saved by a collision.
    val credential = pendingGoogleCredential
    val pendingEmail = pendingGoogleEmail
    // With nothing pending, or no user, the sign-in simply finishes.
    if (credential == null || user == null) {
      finishSignIn(call)
      return
    }
    // A saved email that differs from the sign-in email drops the credential instead of linking
    // it; a blank saved email skips this check.
    if (!pendingEmail.isNullOrBlank() &&
      !pendingEmail.equals(email.trim(), ignoreCase = true)
    ) {
      pendingGoogleCredential = null
      pendingGoogleEmail = null
      finishSignIn(call)
      return
    }

    user.linkWithCredential(credential)
      .addOnSuccessListener { result -> onPendingGoogleCredentialLinked(call, result) }
      .addOnFailureListener { error -> onGoogleCredentialLinkFailed(call, error) }
  }

  @Suppress("UNUSED_PARAMETER")
  fun onPendingGoogleCredentialLinked(call: PluginCall, result: AuthResult) {
    pendingGoogleCredential = null
    pendingGoogleEmail = null
    finishSignIn(call)
  }

  fun onGoogleCredentialLinkFailed(call: PluginCall, error: Exception) {
    // "Already linked" counts as success. Other errors reject, but the pending credential stays so
    // a later sign-in can try the link again.
    if ((error as? FirebaseAuthException)?.errorCode == "ERROR_PROVIDER_ALREADY_LINKED") {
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

  /**
   * Links a verified SMS credential to the current user; autoVerified is passed through to the
   * result.
   */
  private fun linkPhoneCredential(
    call: PluginCall,
    credential: PhoneAuthCredential,
    autoVerified: Boolean
  ) {
    // Phone linking needs an existing signed-in user.
    val user = FirebaseAuth.getInstance().currentUser ?: run {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
      return
    }
    user.linkWithCredential(credential)
      .addOnSuccessListener { result -> onPhoneCredentialLinked(user, call, autoVerified, result) }
      .addOnFailureListener { error ->
        if ((error as? FirebaseAuthException)?.errorCode == "ERROR_PROVIDER_ALREADY_LINKED") {
          // An already linked phone is treated as verified, and the pending SMS state is cleared.
          pendingPhoneVerificationId = null
          pendingPhoneResendingToken = null
          // Reload so the user's phone number is current before resolving; resolvePhoneLinked
          // resolves whatever the reload outcome.
          user.reload().addOnCompleteListener { resolvePhoneLinked(call, autoVerified, it) }
        } else {
          // phoneVerificationIssue returns (code, message), which the destructuring order here
          // follows.
          val (code, message) = phoneVerificationIssue(error)
          call.reject(message, code, error)
        }
      }
  }

  @Suppress("UNUSED_PARAMETER")
  fun onPhoneCredentialLinked(user: FirebaseUser, call: PluginCall, autoVerified: Boolean, result: AuthResult) {
    pendingPhoneVerificationId = null
    pendingPhoneResendingToken = null
    user.reload().addOnCompleteListener { resolvePhoneLinked(call, autoVerified, it) }
  }

  // Forwards trip location stops to the web layer while this plugin is still alive.
  private fun listenTripLocationStops() {
    // Weak reference, so the service's static callback does not keep this plugin reachable.
    val service = WeakReference(this)
    val previousCallback = PassengerTripLocationService.tripCallback
    PassengerTripLocationService.tripCallback = { rideId: String, reason: String ->
      val plugin = service.get()
      if (plugin != null) {
        val event = JSObject()
        event.put("rideId", rideId)
        event.put("reason", reason)
        // Retained until consumed, so the event is not lost while no JS listener is attached.
        plugin.notifyListeners("passengerTripLocationStopped", event, true)
      }
    }
  }

  /**
   * Capacitor finds this method by the name passed to requestPermissionForAlias; renaming it
   * breaks the location request flow.
   */
  @PermissionCallback
  private fun locationPermissionCallback(call: PluginCall) {
    call.resolve(permissionResult())

  }

    /**
     * Named target of the notification permission request in requestNotificationPermission.
     */
    @PermissionCallback
    private fun notificationPermissionCallback(call: PluginCall) {
        call.resolve(notificationPermissionResult())
    }

    /**
     * Maps permission state to "granted", "denied" or "prompt" for JS.
     */
    private fun notificationPermissionResult(): JSObject {
        return JSObject().apply {
            put(
                "notifications",
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    // Before Android 13 notifications need no runtime permission
                    "granted"
                } else {
                    // Any other state, such as prompt-with-rationale, is reported as "prompt".
                    when (getPermissionState("notifications")) {
                        PermissionState.GRANTED -> "granted"
                        PermissionState.DENIED -> "denied"
                        else -> "prompt"
                    }
                },
            )
        }
    }

    /**
     * Prepares a cache file and a FileProvider Uri, starts the camera, and stores both in pending
     * fields for passengerCameraResult.
     */
    private fun openPassengerCamera(call: PluginCall) {
        val photoFile = try {
            File.createTempFile("passenger_profile_", ".jpg", context.cacheDir)
        } catch (error: Exception) {
            call.reject("No fue posible preparar la cámara.", "PHOTO_UNAVAILABLE", error)
            return
        }
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val photoUri = FileProvider.getUriForFile(context, "${context.packageName}.profile-photos", photoFile)
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            // Legacy front-camera hint understood by some camera apps
            putExtra("android.intent.extras.CAMERA_FACING", 1)
            // Camera apps that honour these extras open the front camera; the others ignore them.
            putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
            // The grant flags and clipData let the camera app write to the Uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            clipData = ClipData.newRawUri("profile_photo", photoUri)
        }
        // With no camera app the temp file is deleted before rejecting.
        if (cameraIntent.resolveActivity(context.packageManager) == null) {
            photoFile.delete()
            call.reject("No encontramos una aplicación de cámara.", "CAMERA_UNAVAILABLE")
            return
        }
        // Pending fields are set before launching, so the result callback can find them.
        pendingPassengerCameraUri = photoUri
        pendingPassengerCameraFile = photoFile
        try {
            // "passengerCameraResult" names the @ActivityCallback method that receives the result.
            startActivityForResult(call, cameraIntent, "passengerCameraResult")
        } catch (error: Exception) {
            // A failed launch undoes the pending state and deletes the file.
            pendingPassengerCameraUri = null
            pendingPassengerCameraFile = null
            photoFile.delete()
            call.reject("No fue posible abrir la cámara.", "CAMERA_UNAVAILABLE", error)
        }
    }

    private fun openPassengerPhotoPicker(call: PluginCall) {
        // Only one picker request at a time.
        if (pendingPassengerPhotoPickerCallId != null) {
            call.reject(
                "Ya hay una selección de foto en curso.",
                "PHOTO_SELECTION_BUSY",
            )
            return
        }
        // The call is saved because the picker answers later through the launcher callback, not
        // through this call.
        bridge.saveCall(call)
        pendingPassengerPhotoPickerCallId = call.callbackId
        try {
            val mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly
            val request = PickVisualMediaRequest(mediaType)
            passengerPhotoPickerLauncher.launch(request)
        } catch (error: Exception) {
            // Clearing the id lets a later request open the picker again.
            pendingPassengerPhotoPickerCallId = null
            call.reject("No fue posible abrir la galería.", "PHOTO_PICKER_UNAVAILABLE", error)
        }
    }

    // Receives the gallery pick and answers the call that openPassengerPhotoPicker saved.
    private fun passengerPhotoPickerResult(uri: Uri?) {
        // A result with no pending request is ignored.
        val callId = pendingPassengerPhotoPickerCallId ?: return
        pendingPassengerPhotoPickerCallId = null
        val savedCall = bridge.getSavedCall(callId) ?: return
        // Released before resolving, so the bridge no longer holds the call.
        bridge.releaseCall(savedCall)
        // A null Uri means the user closed the picker without choosing.
        if (uri == null) {
            savedCall.reject("Selección de foto cancelada.", "PHOTO_SELECTION_CANCELLED")
            return
        }
        uploadPassengerPhoto(savedCall, uri)
    }

    /**
     * Opens the store app first, then the web listing. It resolves with the same shape as
     * getUpdateDownloadState, with state "store_opened".
     */
    private fun openPlayStoreListing(call: PluginCall) {
        val packageName = context.packageName
        val uri = Uri.parse("market://details?id=$packageName")
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .setPackage("com.android.vending")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val webUri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        val webIntent = Intent(Intent.ACTION_VIEW, webUri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // return inside the inner getOrElse leaves the whole method once both intents have failed.
        runCatching { context.startActivity(intent) }.getOrElse {
            runCatching { context.startActivity(webIntent) }.getOrElse {
                call.reject("No pudimos abrir Google Play.", "PLAY_STORE_UNAVAILABLE")
                return
            }
        }
        call.resolve(
            JSObject().apply {
                put("state", "store_opened")
                put("progress", 0)
                put("downloadedBytes", 0)
                put("totalBytes", 0)
                put("downloadId", -1)
                put("fileName", "")
                put("canInstall", false)
                put("permissionRequired", false)
                put("error", "")
            },
        )
    }

    /**
     * Builds an address line from up to four distinct parts in this order: street with number,
     * feature name, neighbourhood, city (or sub-admin area when both are missing). Example:
     * thoroughfare "Calle Uno", number "12", featureName "12", locality "Centro" gives "Calle Uno
     * 12, Centro", because "12" is a house number.
     */
    private fun passengerAddressText(address: android.location.Address): String {
        // An ordered set drops a part that repeats an earlier one and keeps the first position.
        val lines = linkedSetOf<String>()
        val road = address.thoroughfare?.trim()?.takeIf { it.isNotBlank() }
        val number = address.subThoroughfare?.trim()?.takeIf { it.isNotBlank() }
        val street = listOfNotNull(road, number).joinToString(" ").trim()
        if (street.isNotBlank()) {
            lines.add(street)
        }
        // Skip feature names that are only house numbers or plus codes
        val referenceName = address.featureName
            ?.trim()
            ?.takeIf {
                // Feature names made only of digits and hyphens, or shaped like plus codes, are
                // skipped.
                it.isNotBlank() &&
                    !Pattern.compile("^[0-9-]+$").matcher(it).matches() &&
                    !Pattern.compile("^[23456789CFGHJMPQRVWX]{4,8}\\+[23456789CFGHJMPQRVWX]{2,3}$", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE).matcher(it).matches()
            }
        if (referenceName != null) {
            lines.add(referenceName)
        }
        val neighborhood = address.subLocality?.trim()?.takeIf { it.isNotBlank() }
        val city = address.locality?.trim()?.takeIf { it.isNotBlank() }
        if (neighborhood != null) {
            lines.add(neighborhood)
        }
        if (city != null) {
            lines.add(city)
        }
        // The sub-admin area is used only when neither neighbourhood nor city exists.
        if (neighborhood == null && city == null) {
            address.subAdminArea?.trim()?.takeIf { it.isNotBlank() }?.let { lines.add(it) }
        }
        // At most four parts are joined.
        return lines.take(4).joinToString(", ")
    }

    /**
     * Handles the camera result. The pending Uri and file are read and cleared first, so a stale
     * capture never carries over into the next one.
     */
    @ActivityCallback
    private fun passengerCameraResult(call: PluginCall?, result: ActivityResult) {
        val uri = pendingPassengerCameraUri
        val tempFile = pendingPassengerCameraFile
        pendingPassengerCameraUri = null
        pendingPassengerCameraFile = null
        // With no call to answer, only the temp file is removed.
        val savedCall = call ?: run {
            tempFile?.delete()
            return
        }
        // Any result other than RESULT_OK counts as cancellation.
        if (result.resultCode != Activity.RESULT_OK) {
            tempFile?.delete()
            savedCall.reject("Selección de foto cancelada.", "PHOTO_SELECTION_CANCELLED")
            return
        }
        if (uri == null) {
            tempFile?.delete()
            savedCall.reject("No fue posible leer la foto.", "PHOTO_UNAVAILABLE")
            return
        }
        // image/jpeg is the fallback type when the resolver reports none; the temp file is deleted
        // once the upload finishes or is refused.
        uploadPassengerPhoto(savedCall, uri, "image/jpeg") { tempFile?.delete() }
    }

    /**
     * Same mapping as notificationPermissionResult, for the "location" alias.
     */
    private fun permissionResult(): JSObject =
        JSObject().apply {
            put(
                "location",
                when (getPermissionState("location")) {
                    PermissionState.GRANTED -> "granted"
                    PermissionState.DENIED -> "denied"
                    else -> "prompt"
                },
            )
        }

    /**
     * Maps an auth error to (code, message). Checks run top to bottom and the first match wins, so
     * a network error wins over any auth error code.
     */
    fun phoneVerificationIssue(
        error: Exception?,
        autoVerification: Boolean = false,
    ): Pair<String, String> {
        val code = (error as? FirebaseAuthException)?.errorCode.orEmpty()
        val message = error?.message
        return when {
            error is FirebaseNetworkException ->
                Pair(
                    "NETWORK_REQUEST_FAILED",
                    "Parece que no tienes Internet. Revisa tu conexión e inténtalo otra vez.",
                )

            // Either the exception type or the auth code marks throttling.
            error is FirebaseTooManyRequestsException ||
                code == "ERROR_TOO_MANY_REQUESTS" ->
                Pair(
                    "TOO_MANY_REQUESTS",
                    "Hiciste varios intentos. Espera unos minutos antes de pedir otro código.",
                )

            code == "ERROR_INVALID_VERIFICATION_CODE" ->
                Pair(
                    "INVALID_VERIFICATION_CODE",
                    "Ese código no coincide. Revísalo en el SMS e inténtalo otra vez.",
                )

            code == "ERROR_SESSION_EXPIRED" || code == "ERROR_CODE_EXPIRED" ->
                Pair(
                    "VERIFICATION_SESSION_EXPIRED",
                    "Ese código ya venció. Pide uno nuevo.",
                )

            // A collision counts as "number in use" unless its code is provider-already-linked,
            // which linkPhoneCredential treats as success.
            code == "ERROR_CREDENTIAL_ALREADY_IN_USE" ||
                (
                    error is FirebaseAuthUserCollisionException &&
                        code != "ERROR_PROVIDER_ALREADY_LINKED"
                ) ->
                Pair(
                    "PHONE_CREDENTIAL_IN_USE",
                    "Este número ya tiene otra cuenta Rodavia. Entra con esa cuenta o escríbenos por Soporte.",
                )

            code == "ERROR_QUOTA_EXCEEDED" ->
                Pair(
                    "SMS_QUOTA_EXCEEDED",
                    "Ahora no podemos enviar más códigos. Inténtalo más tarde o escríbenos por WhatsApp.",
                )

            code == "ERROR_INVALID_PHONE_NUMBER" ->
                Pair(
                    "INVALID_PHONE_NUMBER",
                    "Revisa el número. Debe tener 9 dígitos y empezar en 9.",
                )

            // Also matches when only the message mentions reCAPTCHA, in any case.
            code == "ERROR_INVALID_RECAPTCHA_TOKEN" ||
                message?.contains("reCAPTCHA", ignoreCase = true) == true ->
                Pair(
                    "SMS_SECURITY_CHECK",
                    "Por seguridad no pudimos enviar el código ahora. Espera un minuto y toca «Reenviar código». Si sigue, escríbenos por WhatsApp.",
                )

            // Used only when no specific code matched and the failure came from automatic
            // verification.
            autoVerification ->
                Pair(
                    "AUTO_VERIFICATION_FAILED",
                    "No pudimos confirmar el código automáticamente. Escríbelo para continuar.",
                )

            else ->
                Pair(
                    "PHONE_VERIFICATION_FAILED",
                    "No pudimos verificar tu celular. Inténtalo otra vez.",
                )
        }
    }

    /**
     * Decodes bounds, downsamples, rotates by EXIF, crops a face-centred square, caps it at 1080
     * px and encodes JPEG at quality 88. Any exception or undecodable image yields null, and the
     * caller then uploads the original stream.
     */
    private fun preparedProfilePhoto(uri: Uri): ByteArray? = runCatching {
        val resolver = context.contentResolver
        // A first pass reads only the dimensions, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { input -> BitmapFactory.decodeStream(input, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        var sampleSize = 1
        // Doubles the sample size while the halved longer edge stays at or above 1600. Example:
        // 4000 px gives 2 (4000/2 = 2000, then 4000/4 = 1000 stops).
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 1600) sampleSize *= 2
        val decoded = resolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: return@runCatching null
        // A third stream reads EXIF; a missing stream counts as normal orientation.
        val orientation = resolver.openInputStream(uri)?.use { input ->
            ExifInterface(input).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } ?: ExifInterface.ORIENTATION_NORMAL
        // Only pure rotations are applied; mirrored orientations fall through to 0.
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val oriented = if (rotation == 0f) decoded else {
            val matrix = Matrix().apply { postRotate(rotation) }
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        }
        val square = faceCenteredSquare(oriented)
        val cropped = Bitmap.createBitmap(
            oriented,
            square.left,
            square.top,
            square.width(),
            square.height(),
        )
        // Only width is checked because the crop is square.
        val compact = if (cropped.width > 1080) Bitmap.createScaledBitmap(cropped, 1080, 1080, true) else cropped
        ByteArrayOutputStream().use { output ->
            compact.compress(Bitmap.CompressFormat.JPEG, 88, output)
            output.toByteArray()
        }
    }.getOrNull()

    @PluginMethod
    fun promptLocationSettings(call: PluginCall) {
        // Success means the settings already meet the request; onLocationSettingsFailure handles
        // the case where they do not.
        requestLocationSettings(false)
            .addOnSuccessListener { response -> resolveLocationSettingsEnabled(call, response) }
            .addOnFailureListener { error: Exception -> onLocationSettingsFailure(call, error) }
    }

    /**
     * Shows the system resolution dialog when the error is resolvable and an activity exists. It
     * always resolves with enabled false; prompted says whether starting the dialog succeeded.
     */
    fun onLocationSettingsFailure(call: PluginCall, error: Exception) {
        val apiException = error as? ResolvableApiException
        val activity = activity
        val prompted = if (apiException != null && activity != null) {
            runCatching { apiException.status.startResolutionForResult(activity, LOCATION_SETTINGS_REQUEST_CODE) }.isSuccess
        } else {
            false
        }
        val payload = JSObject()
        payload.put("enabled", false)
        payload.put("prompted", prompted)
        call.resolve(payload)
    }

    // Location settings check for high-accuracy updates every second; the dialog is always shown
    // when a change is needed.
    private fun requestLocationSettings(needBle: Boolean): Task<LocationSettingsRequest> {
        val minInterval = Math.min(-1L, 1_000L)
        val request = LocationRequest(Priority.PRIORITY_HIGH_ACCURACY, 1_000L, minInterval, Math.max(0L, 1_000L), Long.MAX_VALUE, Long.MAX_VALUE, Int.MAX_VALUE, 0f, true, -1L, 0, 0, false, WorkSource(null), null)
        // The settings check lists a single high-accuracy request; needBle is passed through
        // unchanged.
        val settingsRequest = SettingsCheckRequest(arrayListOf(request), true, needBle)
        val settingsClient: GoogleApi = SettingsApiClient(
            context,
            null,
            LocationApis.settingsApi,
            Api.ApiOptions.NO_OPTIONS,
            GoogleApi.Settings.DEFAULT_SETTINGS
        )
        // Location settings check issued as a read call against the settings client.
        val apiCall = TaskApiCall.builder()
        apiCall.execute = ApiCallBody(settingsRequest, 15)
        apiCall.methodKey = 2426
        @Suppress("UNCHECKED_CAST")
        return settingsClient.doApiCall(0, apiCall.build()) as Task<LocationSettingsRequest>
    }

    // Only finite capture timings within range are forwarded.
    private fun putCaptureClock(map: MutableMap<String, Any?>, ageMs: Double?, deviceNowMs: Double?) {
        // Age must be 0 to 600000 ms (ten minutes); deviceNowMs must be positive. Other values are
        // dropped.
        ageMs?.takeIf { it.isFinite() && it >= 0.0 && it <= 600000.0 }?.let { map["ageMs"] = it.toLong() }
        deviceNowMs?.takeIf { it.isFinite() && it > 0.0 }?.let { map["deviceNowMs"] = it.toLong() }
    }

    @PluginMethod
    fun quotePassengerFare(call: PluginCall) {
        // Quotes a fare for origin, destination and service type. The resulting quoteId is what
        // requestPassengerRide later sends.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val selectedServiceType = call.getString("serviceType", null).orEmpty().trim()
        val origin = callablePoint(call.getObject("origin", null))
        val destination = callablePoint(call.getObject("destination", null))
        // Any invalid point makes callablePoint return null, which rejects here.
        if (selectedServiceType.isEmpty() || origin == null || destination == null) {
            call.reject("Completa el origen, destino y servicio.", "INVALID_RIDE_QUOTE", null, null)
            return
        }
        // No device fields are added for quotes.
        FirebaseFunctions.getInstance().getHttpsCallable("quoteFareV2").call(
            mapOf(
                "serviceType" to selectedServiceType,
                "origin" to origin,
                "destination" to destination
            )
        )
            .addOnSuccessListener { result: HttpsCallableResult ->
                val map = result.data as? Map<String, Any?>
                val payload = JSObject()
                // ok is true unless the server sends exactly false.
                payload.put("ok", !(map?.get("ok") == false))
                payload.put("quoteId", map?.get("quoteId")?.toString() ?: "")
                // expiresAt and fareAmount become 0 when missing, rather than being omitted.
                payload.put("expiresAt", (map?.get("expiresAt") as? Number)?.toLong() ?: 0L)
                payload.put("fareAmount", (map?.get("fareAmount") as? Number)?.toDouble() ?: 0.0)
                (map?.get("distanceKm") as? Number)?.let { payload.put("distanceKm", it.toDouble()) }
                (map?.get("durationMin") as? Number)?.let { payload.put("durationMin", it.toInt()) }
                // fareMethod is added only when present.
                map?.get("fareMethod")?.let { payload.put("fareMethod", it.toString()) }
                call.resolve(payload)
            }
            .addOnFailureListener { rejectFareQuote(call, it) }
    }

    /**
     * Failure handler for quotePassengerFare.
     */
    fun rejectFareQuote(call: PluginCall, error: Exception) {
        rejectRemote(call, "No fue posible calcular la tarifa.", "FARE_QUOTE_FAILED", error)
    }

    @PluginMethod
    fun quotePassengerDestinationChange(call: PluginCall) {
        // Quotes the fare after a destination change, with device fields added first.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val rideId = call.getString("rideId", null).orEmpty().trim()
        val destination = callablePoint(call.getObject("destination", null))
        if (rideId.isEmpty() || destination == null) {
            call.reject("El nuevo destino no es válido.", "INVALID_DESTINATION_CHANGE", null, null)
            return
        }
        withOperationalDevicePayload(
            call,
            mutableMapOf("rideId" to rideId, "destination" to destination)
        ) { protectedPayload -> quoteDestinationChange(call, rideId, protectedPayload) }
    }

    // The caller's rideId is kept so the result can fall back to it when the server omits rideId.
    fun quoteDestinationChange(call: PluginCall, rideId: String, protectedPayload: Map<String, Any?>) {
        FirebaseFunctions.getInstance().getHttpsCallable("quoteDestinationChange").call(protectedPayload)
            .addOnSuccessListener { result: HttpsCallableResult -> resolveDestinationChangeQuote(call, rideId, result) }
            .addOnFailureListener { rejectDestinationChangeQuote(call, it) }
    }

    /**
     * Failure handler for quoteDestinationChange.
     */
    fun rejectDestinationChangeQuote(call: PluginCall, error: Exception) {
        rejectRemote(call, "No fue posible calcular el nuevo importe.", "DESTINATION_QUOTE_FAILED", error)
    }

    @PluginMethod
    fun quotePassengerPickupChange(call: PluginCall) {
        // Same checks as the destination quote, for a new pickup point.
        if (!requireFirebase(call)) return
        FirebaseAuth.getInstance().currentUser
            ?: return call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
        val rideId = call.getString("rideId")?.trim().orEmpty()
        val pickup = callablePoint(call.getObject("pickup"))
        if (rideId.isBlank() || pickup == null) {
            return call.reject("El nuevo punto de recojo no es válido.", "INVALID_PICKUP_CHANGE")
        }
        withOperationalDevicePayload(call, mutableMapOf<String, Any?>("rideId" to rideId, "pickup" to pickup)) { payload ->
            quotePickupChange(call, rideId, payload)
        }
    }

    /**
     * Runs after the device fields are added; rideId is the fallback for the result.
     */
    fun quotePickupChange(call: PluginCall, rideId: String, protectedPayload: Map<String, Any?>) {
        FirebaseFunctions.getInstance().getHttpsCallable("quotePickupChange").call(protectedPayload)
            .addOnSuccessListener { result: HttpsCallableResult -> resolvePickupChangeQuote(call, rideId, result) }
            .addOnFailureListener { rejectPickupChangeQuote(call, it) }
    }

    fun rejectPickupChangeQuote(call: PluginCall, error: Exception) {
        // Unlike the other quote calls, the reject code here is the Functions code,
        // lowercased and hyphenated (FAILED_PRECONDITION becomes
        // "failed-precondition"). The fixed code is used only when the error is not a
        // FirebaseFunctionsException.
        val code = (error as? FirebaseFunctionsException)?.code?.name?.lowercase(Locale.ROOT)?.replace('_', '-') ?: "PICKUP_QUOTE_FAILED"
        rejectRemote(call, "No fue posible calcular el importe desde tu nuevo punto.", code, error)
    }

    @PluginMethod
    fun recordContactConsent(call: PluginCall) {
        // Stores contact consent. This method does not check sign-in before calling.
        if (!requireFirebase(call)) return
        // Missing values become false, "" or 0. acceptedAtMillis is kept only when JSON parsed it
        // as a Long; an Integer or Double value becomes 0.
        val data = mapOf(
            "flow" to "passenger",
            "contactConsent" to (call.getBoolean("contactConsent") == true),
            "contactConsentVersion" to (call.getString("contactConsentVersion") ?: ""),
            "contactConsentAcceptedAtMillis" to ((call.data.opt("contactConsentAcceptedAtMillis") as? Long) ?: 0L),
            "contactConsentSource" to (call.getString("contactConsentSource") ?: ""),
        )
        FirebaseFunctions.getInstance().getHttpsCallable("recordContactConsent").call(data)
            .addOnSuccessListener { _ -> call.resolveFlag("ok", true) }
            .addOnFailureListener { rejectContactConsent(call, it) }
    }

    /**
     * Failure handler for recordContactConsent.
     */
    fun rejectContactConsent(call: PluginCall, error: Exception) {
        rejectRemote(call, "No pudimos guardar tu autorizaci\u00f3n de contacto.", "CONTACT_CONSENT_FAILED", error)
    }

    @PluginMethod
    fun refreshFirebaseUser(call: PluginCall) {
        // Reloads the user and then forces an ID token refresh. The status resolves whatever the
        // token refresh outcome; only a failed reload rejects.
        if (!requireFirebase(call)) return
        user()?.let { currentUser ->
            currentUser.reload()
                .addOnSuccessListener {
                    currentUser.getIdToken(true)
                        .addOnCompleteListener {
                            call.resolve(firebaseStatus())
                        }
                }
                .addOnFailureListener { rejectUserRefresh(call, it) }
            return
        }
        // Reached only when no user is signed in.
        call.reject("No hay sesi\u00f3n activa.", "FIREBASE_NO_SESSION", null, null)
    }

    private fun user(): FirebaseUser? = FirebaseAuth.getInstance().currentUser

    @PluginMethod
    fun registerPassengerProfile(call: PluginCall) {
        // Completes passenger registration after sign-in. Local checks mirror the server's limits,
        // and the callable then receives consent and version fields.
        if (!requireFirebase(call)) return
        val user = FirebaseAuth.getInstance().currentUser
            ?: return call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
        val displayName = call.getString("displayName")?.trim().orEmpty()
        val emergencyContact = call.getString("emergencyContact")?.trim().orEmpty()
        val profilePhotoPath = call.getString("profilePhotoPath")?.trim().orEmpty()
        val referralCode = call.getString("referralCode")?.trim()?.uppercase(Locale.ROOT).orEmpty()
        val acquisitionChannel = call.getString("acquisitionChannel")?.trim().orEmpty()
        // The photo must lie under this user's own storage prefix, the same one
        // uploadPassengerPhoto writes to.
        val ownsProfilePhoto = user.uid.let { uid ->
            profilePhotoPath.startsWith("usersPrivate/$uid/profile/")
        }
        // Name 2 to 80 characters, contact at most 80, own photo path, and a referral code that is
        // empty or exactly 6 characters.
        if (displayName.length !in 2..80 || emergencyContact.length > 80 || !ownsProfilePhoto || (referralCode.isNotBlank() && referralCode.length != 6)) {
            return call.reject("Revisa los datos de registro.", "INVALID_PASSENGER_REGISTRATION")
        }
        // Terms, privacy and intermediation flags are sent as true; the caller is trusted to have
        // shown them.
        val data = mutableMapOf<String, Any?>(
            "displayName" to displayName,
            "emergencyContact" to emergencyContact,
            "profilePhotoPath" to profilePhotoPath,
            "legalVersion" to (call.getString("legalVersion")?.trim()
                ?.takeIf { Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(it).matches() }
                ?: "2026-12-15"),
            "userAcceptTerms" to true,
            "userAcceptPrivacy" to true,
            "platformIntermediationAcknowledged" to true,
            "referralTermsAccepted" to (referralCode.isBlank() || call.getBoolean("referralTermsAccepted") == true),
            "referralTermsVersion" to (call.getString("referralTermsVersion")?.trim()
                ?.takeIf { Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(it).matches() }
                ?: "2026-12-15"),
            "assistanceConsent" to (call.getBoolean("assistanceConsent") == true),
            "marketingConsent" to (call.getBoolean("marketingConsent") == true),
            "adultConfirmed" to (call.getBoolean("adultConfirmed") == true),
        )
        // Empty referral code and channel are left out instead of being sent blank.
        referralCode.ifBlank { null }?.let { data["referralCode"] = it }
        acquisitionChannel.ifBlank { null }?.let { data["acquisitionChannel"] = it }
        val server = FirebaseFunctions.getInstance()
        server.getHttpsCallable("registerPassenger").call(data)
            .addOnSuccessListener { result: HttpsCallableResult ->
                // Forces a fresh ID token before resolving. The status is resolved whether or not
                // that refresh succeeds.
                user.getIdToken(true)
                    .addOnCompleteListener { _ ->
                        val resultMap = result.data as? Map<String, Any?>
                        val status = JSObject()
                        status.put("ok", !(resultMap?.get("ok") == false))
                        status.put("status", resultMap?.get("status")?.toString() ?: "active")
                        call.resolve(status)
                    }
            }
            .addOnFailureListener { rejectPassengerRegistration(call, it) }
    }

    fun rejectPassengerRegistration(call: PluginCall, error: Exception) {
        rejectRemote(call, "No fue posible completar el registro.", "PASSENGER_REGISTRATION_FAILED", error)
    }

    // Shows the server's own message only for user-facing function error codes.
    private fun rejectRemote(call: PluginCall, message: String, code: String, error: Exception, data: JSObject? = null) {
        // The caller's details object, when given, is extended in place.
        val details = data ?: JSObject()
        val functionsError = error as? FirebaseFunctionsException
        if (functionsError != null) {
            // The Functions code name in lower case with hyphens, e.g. NOT_FOUND becomes
            // "not-found".
            details.put("functionsCode", functionsError.code.name.lowercase(Locale.ROOT).replace('_', '-'))
        }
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
        // FirebaseFunctionsException, serverMessage is already empty.
        if (!serverMessage.isBlank() && !serverMessage.equals(functionsError?.code?.name, ignoreCase = true)) {
            // Tells JS that the message text came from the server.
            details.put("serverMessage", true)
            call.reject(serverMessage, code, error, details)
            return
        }
        call.reject(message, code, error, details)
    }

    @PluginMethod
    fun reportOnboardingEvent(call: PluginCall) {
        // Sends one onboarding analytics event. Missing fields get defaults and the version fields
        // are fixed in code.
        if (!requireFirebase(call)) return
        FirebaseAuth.getInstance().currentUser
            ?: return call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
        val data = mutableMapOf<String, Any?>(
            "flow" to "passenger",
            "eventId" to (call.getString("eventId") ?: ""),
            "seq" to (call.getInt("seq") ?: 0),
            "clientAt" to ((call.data.opt("clientAt") as? Long) ?: System.currentTimeMillis()),
            "stage" to (call.getString("stage") ?: ""),
            "outcome" to (call.getString("outcome") ?: ""),
            "clientVersionCode" to 78,
            "clientVersionName" to DorravexApplication.version,
            "appVersion" to DorravexApplication.version,
            "platform" to "android",
            "source" to "native_passenger",
        )
        // Optional fields are added only when given.
        call.getString("errorCode")?.takeIf { it.isNotBlank() }?.let { data["errorCode"] = it }
        call.getBoolean("assistanceConsent")?.let { data["assistanceConsent"] = it }
        call.getBoolean("marketingConsent")?.let { data["marketingConsent"] = it }
        FirebaseFunctions.getInstance().getHttpsCallable("reportOnboardingEvent").call(data)
            .addOnSuccessListener { _ -> call.resolveFlag("ok", true) }
            .addOnFailureListener { rejectOnboardingEvent(call, it) }
    }

    @PluginMethod
    fun reportOnboardingHelpRequest(call: PluginCall) {
        // Records which help channel was used at which step; no sign-in check is made.
        if (!requireFirebase(call)) return
        val data = mapOf(
            "flow" to "passenger",
            "channel" to (call.getString("channel") ?: ""),
            "step" to (call.getString("step") ?: ""),
        )
        FirebaseFunctions.getInstance().getHttpsCallable("reportOnboardingHelpRequest").call(data)
            .addOnSuccessListener { _ -> call.resolveFlag("ok", true) }
            .addOnFailureListener { rejectOnboardingHelpRequest(call, it) }
    }

    /**
     * Failure handler for reportOnboardingHelpRequest.
     */
    fun rejectOnboardingHelpRequest(call: PluginCall, error: Exception) {
        rejectRemote(call, "No pudimos registrar tu pedido de ayuda.", "ONBOARDING_HELP_FAILED", error)
    }

    @PluginMethod
    fun previewPassengerRoute(call: PluginCall) {
        // Asks the server for an encoded route polyline between two valid points.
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
            // An optional rideId is trimmed and capped at 80 characters.
            call.getString("rideId", null)?.trim()?.takeIf { it.isNotEmpty() }?.let { put("rideId", it.take(80)) }
        }
        FirebaseFunctions.getInstance().getHttpsCallable("previewPassengerRoute").call(payload)
            .addOnSuccessListener { result: HttpsCallableResult -> resolveRoutePreview(call, result) }
            .addOnFailureListener { rejectRoutePreview(call, it) }
    }

                /**
                 * Fetches the passenger profile. retryOnPermissionDenied allows one
                 * reload-and-retry cycle.
                 */
                private fun requestPassengerHome(call: PluginCall, retryOnPermissionDenied: Boolean) {
                    FirebaseFunctions.getInstance()
                        .getHttpsCallable("getMyProfile")
                        .call(mapOf("mode" to "passenger"))
                        .addOnSuccessListener { result -> resolvePassengerHome(call, result) }
                        .addOnFailureListener { error -> onPassengerHomeFailure(call, retryOnPermissionDenied, error) }
                }

                /**
                 * On PERMISSION_DENIED with a retry left, the user is reloaded and the profile is
                 * requested again; any other failure rejects with PASSENGER_PROFILE_UNAVAILABLE.
                 */
                fun onPassengerHomeFailure(call: PluginCall, retryOnPermissionDenied: Boolean, error: Exception) {
                    val functionError = error as? FirebaseFunctionsException
                    // On a permission error, refresh the signed-in user once and retry.
                    if (retryOnPermissionDenied && functionError?.code == FirebaseFunctionsException.Code.PERMISSION_DENIED) {
                        val user = FirebaseAuth.getInstance().currentUser
                        if (user == null) {
                            call.reject(
                                "Tu sesión terminó. Ingresa nuevamente.",
                                "UNAUTHENTICATED",
                                null,
                                null
                            )
                            return
                        }
                        // onPassengerRoleRefreshed retries with retry set to false, so there is at
                        // most one retry.
                        user.reload().addOnCompleteListener { refresh -> onPassengerRoleRefreshed(call, refresh) }
                        return
                    }
                    call.reject(
                        "No fue posible cargar tu perfil de pasajero.",
                        "PASSENGER_PROFILE_UNAVAILABLE",
                        error,
                        null
                    )
                }

                /**
                 * A failed reload rejects with PASSENGER_ROLE_REFRESH_FAILED.
                 */
                fun onPassengerRoleRefreshed(call: PluginCall, refresh: Task<*>) {
                    if (refresh.isSuccessful) {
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

                // Sends the ride request once the installation id of this device is known.
                fun submitPassengerRide(quoteId: String, paymentMethod: String, call: PluginCall, installationId: String) {
                    val data = mapOf(
                        "quoteId" to quoteId,
                        "paymentMethod" to paymentMethod,
                        "installationId" to installationId,
                        "deviceManufacturer" to Build.MANUFACTURER,
                        "deviceModel" to Build.MODEL,
                        "appVersion" to DorravexApplication.version
                    )
                    // Success maps through resolveRideRequest.
                    FirebaseFunctions.getInstance()
                        .getHttpsCallable("requestRideV2")
                        .call(data)
                        .addOnSuccessListener { result -> resolveRideRequest(call, result) }
                        .addOnFailureListener { error -> rejectRideRequest(call, error) }
                }

                /**
                 * Failure handler for requestRideV2.
                 */
                fun rejectRideRequest(call: PluginCall, error: Exception) {
                    rejectRemote(call, "No fue posible solicitar el viaje.", "RIDE_REQUEST_FAILED", error)
                }

                // Failure handler when the device session for a ride request cannot be set up.
                fun rejectDeviceSession(call: PluginCall, error: Exception) {
                    // Also the failure path of withOperationalDevicePayload.
                    rejectRemote(call, "No pudimos proteger la sesión de este celular.", "DEVICE_SESSION_UNAVAILABLE", error)
                }

                /**
                 * Rejects with FIREBASE_NOT_CONFIGURED and returns false; callers return at once
                 * when it does.
                 */
                private fun requireFirebase(call: PluginCall): Boolean {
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
                    // Resolves {ok: true}.
                    call.resolve(JSObject().put("ok", true))
                }

                // Failure handler for resendEmailVerification.
                fun rejectEmailVerification(call: PluginCall, error: Exception) {
                    // Failure handler for resendEmailVerification.
                    rejectRemote(call, "No fue posible reenviar el enlace.", "EMAIL_VERIFICATION_FAILED", error)
                }

                // Maps the resolveMySos result for the web layer.
                private fun mySosResult(result: Map<*, *>?): JSObject {
                    // ok is true unless the server sends exactly false; rideStatus is added only
                    // when present.
                    val ret = JSObject()
                    ret.put("ok", result?.get("ok") != false)
                    result?.get("rideStatus")?.let { ret.put("rideStatus", it) }
                    return ret
                }

                // Maps the respondSeparationPrompt result for the web layer.
                private fun separationPromptResult(result: Map<*, *>?): JSObject {
                    // Only ok is reported to JS.
                    val ret = JSObject()
                    ret.put("ok", result?.get("ok") != false)
                    return ret
                }

                // Tries the device geocoder first and falls back to the cloud lookup if it throws.
                fun geocodePassengerOrigin(geocoder: Geocoder, call: PluginCall, lat: Double, lng: Double) {
                    try {
                        // Blocking lookup; reverseGeocodePassengerOrigin calls this on a worker
                        // thread below API 33.
                        val addresses = geocoder.getFromLocation(lat, lng, 3)
                        resolveAddress(call, lat, lng, addresses ?: emptyList())
                    } catch (e: Exception) {
                        // On any exception the cloud is asked, with no local fallback text.
                        resolveCloudFallback(call, lat, lng, null)
                    }
                }

                // Prefers an address with a street name; otherwise asks the cloud, keeping the first usable text as fallback.
                fun resolveAddress(call: PluginCall, lat: Double, lng: Double, addresses: List<Address>) {
                    // Example: results [feature only, street address] give firstText from the
                    // first and streetText from the second, and the street text wins.
                    val firstText = addresses.firstNotNullOfOrNull { address ->
                        passengerAddressText(address).takeIf { it.isNotBlank() }
                    }
                    val streetText = addresses.firstNotNullOfOrNull { address ->
                        val hasStreet = !address.thoroughfare.isNullOrBlank()
                        passengerAddressText(address).takeIf { hasStreet && it.isNotBlank() }
                    }
                    if (streetText != null) {
                        resolveFinal(call, streetText)
                        return
                    }
                    // Without a street match the cloud is asked, and firstText is kept in case it
                    // has nothing.
                    resolveCloudFallback(call, lat, lng, firstText)
                }

                fun resolveCloudFallback(call: PluginCall, lat: Double, lng: Double, fallbackText: String?) {
                    // requireFirebase rejects the call itself here, not through resolveFinal.
                    if (!requireFirebase(call)) {
                        return
                    }
                    FirebaseFunctions.getInstance()
                        .getHttpsCallable("reverseGeocodePassengerOrigin")
                        .call(mapOf("origin" to mapOf("lat" to lat, "lng" to lng)))
                        .addOnSuccessListener { result -> resolveCloudAddress(call, fallbackText, result) }
                        .addOnFailureListener {
                            // A cloud failure resolves with the local text, or rejects when there
                            // is none.
                            resolveFinal(call, fallbackText)
                        }
                }

                fun resolveCloudAddress(call: PluginCall, fallbackText: String?, result: HttpsCallableResult) {
                    val payload = result.getData() as? Map<*, *>
                    // A blank cloud address falls back to the local text.
                    val addressText = payload?.get("addressText")?.toString()?.trim() ?: ""
                    resolveFinal(call, if (addressText.isNotBlank()) addressText else fallbackText)
                }

                /**
                 * Answers on the UI thread, because callers run on a worker thread or in the
                 * geocoder callback.
                 */
                fun resolveFinal(call: PluginCall, addressText: String?) {
                    activity.runOnUiThread {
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
                 * Reads a Firestore point back for JS; lat and lng are required and optional
                 * fields are range-checked. Example: bearing -90 is normalized to 270, and 725 to
                 * 5.
                 */
                private fun ridePoint(value: Any?): JSObject? {
                    @Suppress("UNCHECKED_CAST")
                    val map = value as? Map<String, Any?> ?: return null
                    val lat = (map["lat"] as? Number)?.toDouble() ?: return null
                    val lng = (map["lng"] as? Number)?.toDouble() ?: return null
                    val out = JSObject()
                    out.put("lat", lat)
                    out.put("lng", lng)
                    (map["capturedAt"] as? Timestamp)?.let { out.put("capturedAtMs", it.toDate().time) }
                    // Address and reference are turned into text as given.
                    map["addressText"]?.let { out.put("addressText", it.toString()) }
                    map["reference"]?.let { out.put("reference", it.toString()) }
                    (map["accuracy"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 }?.let { out.put("accuracy", it) }
                    // Bearing is normalized to [0, 360).
                    (map["bearing"] as? Number)?.toDouble()?.takeIf { it.isFinite() }?.let { out.put("bearing", ((it % 360) + 360) % 360) }
                    (map["speedMps"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 }?.let { out.put("speedMps", it) }
                    // Only known sources are passed on; the flags below are added only when true.
                    map["source"]?.toString()?.takeIf { it in PICKUP_SOURCES }?.let { out.put("source", it) }
                    if (map["adjustedByUser"] == true) out.put("adjustedByUser", true)
                    if (map["followedPassenger"] == true) out.put("followedPassenger", true)
                    (map["sequence"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it >= 0.0 && it == floor(it) }?.let { out.put("sequence", it.toLong()) }
                    (map["deviceHash"] as? String)?.takeIf { it.isNotBlank() }?.let { out.put("deviceHash", it) }
                    // sequence (above) is kept only for whole non-negative values and deviceHash
                    // only when non-blank.
                    return out
                }

                // Failure handler for savePassengerPlace.
                fun rejectPassengerPlaceSave(call: PluginCall, error: Exception) {
                    rejectRemote(call, "No pudimos guardar este lugar.", "PASSENGER_PLACE_SAVE_FAILED", error)
                }

    private fun scheduleLiveLocationRetry(rideId: String, generation: Int) {
        // Cancel a pending delayed retry before scheduling a new one.
        liveLocationRetry?.let { rideStreamHandler.removeCallbacks(it) }
        // Exponential backoff (15s, 30s, then 60s cap).
        val delay = minOf(60000L, 15000L shl liveLocationRetryAttempt.coerceIn(0, 2))
        // The counter rises after the delay is computed, so errors 1 to 4 wait 15000, 30000, 60000
        // and 60000 ms.
        liveLocationRetryAttempt++
        val retry = Runnable {
            // Cleared first, so syncLiveLocationListener no longer sees a pending retry once this
            // one has run.
            liveLocationRetry = null
            // A retry left from a stopped stream or another ride does nothing.
            if (generation == rideStreamGeneration && liveLocationRideId == rideId) {
                startLiveLocationListener(rideId, generation)
            }
        }
        liveLocationRetry = retry
        // Runs on the main looper after the delay.
        rideStreamHandler.postDelayed(retry, delay)
    }

    /**
     * Asks the sendPassengerEmailVerification callable first; onEmailVerificationCallableFailed
     * decides whether to fall back to Firebase Auth's own email.
     */
    private fun sendDorravexEmailVerification(user: FirebaseUser, onSent: () -> Unit, onError: (Exception) -> Unit) {
        FirebaseFunctions.getInstance().getHttpsCallable("sendPassengerEmailVerification").call(null)
            .addOnSuccessListener { onSent() }
            .addOnFailureListener { error -> onEmailVerificationCallableFailed(onError, user, onSent, error) }
    }

    private fun startLiveLocationListener(liveLocationRideId: String, generation: Int) {
        // The parameter shadows the field; the field is set first so onLiveLocationSnapshot's ride
        // check passes.
        this.liveLocationRideId = liveLocationRideId
        // Listens to the single driver document under the ride's live subcollection.
        liveLocationRegistration = FirebaseFirestore.getInstance()
            .collection("rides")
            .document(liveLocationRideId)
            .collection("live")
            .document("driver")
            .addSnapshotListener { snapshot, error ->
                onLiveLocationSnapshot(generation, this, liveLocationRideId, snapshot, error)
            }
    }

    private fun syncLiveLocationListener(publicRideId: String, status: String?, version: Int) {
        // Inactive or missing status stops live tracking.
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
        // A different ride, or no listener at all, restarts with the current generation.
        stopLiveLocationListener()
        startLiveLocationListener(publicRideId, version)
    }

    private fun onSupportTicketsSnapshot(
        self: DorravexNativePlugin,
        snapshot: QuerySnapshot?,
        error: FirebaseFirestoreException?,
    ) {
        // On error, JS receives an empty ticket list with the error text.
        if (error != null) {
            val payload = JSObject()
            payload.put("tickets", JSArray())
            payload.put("error", error.localizedMessage ?: "No se pudo recuperar soporte.")
            self.notifyListeners("supportTicketsChanged", payload, true)
            return
        }
        // The query has no ordering, so tickets are sorted here by lastMessageAtMillis, newest
        // first; missing times sort as 0.
        val tickets = snapshot?.documents?.map { doc ->
            val updatedAt = doc.getTimestamp("lastMessageAt")
            val item = JSObject()
            item.put("id", doc.id)
            item.put("category", doc.getString("category") ?: "")
            item.put("status", doc.getString("status") ?: "")
            item.put("priority", doc.getString("priority") ?: "")
            // Unread count defaults to 0.
            item.put("unreadByUser", doc.get("unreadByUser", Number::class.java)?.toLong()?.toInt() ?: 0)
            item.put("lastMessagePreview", doc.getString("lastMessagePreview") ?: "")
            item.put("lastMessageAtMillis", updatedAt?.toDate()?.time ?: 0L)
            updatedAt?.let { item.put("lastMessageAt", it.toDate().toInstant().toString()) }
            doc.getString("relatedRideId")?.let { item.put("relatedRideId", it) }
            doc.getString("statusNote")?.let { item.put("statusNote", it) }
            item
        }?.sortedByDescending { it.optLong("lastMessageAtMillis") }.orEmpty()
        val payload = JSObject()
        val ticketsArray = JSArray()
        tickets.forEach { ticketsArray.put(it) }
        payload.put("tickets", ticketsArray)
        self.notifyListeners("supportTicketsChanged", payload, true)
    }

    private fun resetActiveRideStream(self: DorravexNativePlugin) {
        // Clears all per-stream state, so the next stream starts with no baseline sample or
        // fingerprint.
        self.stopLiveLocationListener()
        self.rideStreamFingerprint = null
        self.rideStreamLastSample = null
    }

    private fun stopLiveLocationListener() {
        // Removes a pending retry before the listener, so no retry can restart it afterwards.
        liveLocationRetry?.let(rideStreamHandler::removeCallbacks)
        liveLocationRetry = null
        liveLocationRegistration?.remove()
        liveLocationRegistration = null
        liveLocationRideId = null
        // The next stream's first error waits 15 s again.
        liveLocationRetryAttempt = 0
    }

    private fun stopRideMessagesListener() {
        // Safe to call when no listener is set.
        rideMessagesRegistration?.remove()
        rideMessagesRegistration = null
    }

    private fun stopRideShareResult(result: Map<String, Any?>?): JSObject {
        // ok is true unless the server sends exactly false.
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

    /**
     * Accepts a Firestore Timestamp or any Number as milliseconds; other types give null. It is
     * passed to DriverSampleUtils.parseSample as a function reference.
     */
    fun timestampMillis(value: Any?): Long? {
        return when (value) {
            is Timestamp -> value.toDate().time
            is Number -> value.toLong()
            else -> null
        }
    }

    fun updateCommunicationPreferencesSucceeded(
        call: PluginCall,
        result: HttpsCallableResult,
    ) {
        // The callable result is not read.
        call.resolveFlag("ok", true)
    }

    private fun updateStateJson(map: Map<String, Any?>): JSObject {
        // Copies every entry of the downloader's state map as-is.
        val container = JSObject()
        map.forEach { (k, v) -> container.put(k, v) }
        return container
    }

    private fun uploadPassengerPhoto(
        call: PluginCall,
        uri: Uri,
        type: String? = null,
        onComplete: (() -> Unit)? = null,
    ) {
        // Uploads a profile photo under usersPrivate/{uid}/profile/. onComplete runs exactly once
        // on each early return and on both upload outcomes, which lets the camera path delete its
        // temp file.
        val user = FirebaseAuth.getInstance().currentUser ?: run {
            onComplete?.invoke()
            call.reject("No fue posible leer la foto.", "PHOTO_UNAVAILABLE", null, null)
            return
        }
        val resolver = context.contentResolver
        // The resolver's type wins; type is only the fallback hint.
        val resolvedType = resolver.getType(uri)?.lowercase(Locale.ROOT) ?: type.orEmpty()
        // Only JPEG, PNG and WebP pass; anything else rejects before reading.
        val allowedTypes = setOf("image/jpeg", "image/png", "image/webp")
        if (resolvedType !in allowedTypes) {
            onComplete?.invoke()
            call.reject("La foto debe ser JPG, PNG o WebP.", "INVALID_PHOTO_TYPE", null, null)
            return
        }
        // An unknown size (-1) passes. The limit is 8 MiB, i.e. 8388608 bytes.
        val size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        if (size > 8L * 1024L * 1024L) {
            onComplete?.invoke()
            call.reject("La foto debe pesar menos de 8 MB.", "PHOTO_TOO_LARGE", null, null)
            return
        }
        // The stream is opened before preparation and closed in both upload callbacks, even when
        // prepared bytes are uploaded instead.
        val stream = resolver.openInputStream(uri) ?: run {
            onComplete?.invoke()
            call.reject("No fue posible abrir la foto.", "PHOTO_UNAVAILABLE", null, null)
            return
        }
        // The timestamp makes each upload a new object; this prefix is what
        // registerPassengerProfile checks.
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
            .addOnSuccessListener { snapshot -> onPassengerPhotoUploaded(stream, onComplete, call, path, normalizedType, snapshot) }
            .addOnFailureListener { failure -> onPassengerPhotoUploadFailed(stream, onComplete, call, failure) }
    }

    // Agrega la instalación y los datos del dispositivo antes de ejecutar la mutación operativa.
    private fun withOperationalDevicePayload(
        call: PluginCall,
        payload: MutableMap<String, Any?>,
        onReady: (Map<String, Any?>) -> Unit
    ) {
        // Adds the fields to the caller's map itself and hands that same map to onReady; an id
        // failure rejects with DEVICE_SESSION_UNAVAILABLE.
        FirebaseInstallations.getInstance().id
            .addOnSuccessListener { installationId ->
                payload["installationId"] = installationId
                payload["deviceManufacturer"] = Build.MANUFACTURER
                payload["deviceModel"] = Build.MODEL
                payload["appVersion"] = DorravexApplication.version
                onReady(payload)
            }
            .addOnFailureListener { rejectDeviceSession(call, it) }
    }

    @PluginMethod
    fun autocompletePassengerDestination(call: PluginCall) {
        // Destination suggestions for typed text; an optional session token and near point are
        // forwarded.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val input = call.getString("input", null)?.trim() ?: ""
        // Input outside 2 to 100 characters resolves with empty suggestions instead of rejecting.
        if (input.length in 2..100) {
            val payload = mutableMapOf<String, Any>("input" to input)
            call.getString("sessionToken", null)?.trim()
                ?.takeUnless { it.isBlank() }
                ?.let { payload["sessionToken"] = it }
            call.getObject("near", null)?.let { near ->
                val latitude = near.optDouble("lat", Double.NaN)
                val longitude = near.optDouble("lng", Double.NaN)
                // near is sent only when both coordinates are finite.
                if (latitude.isFinite() && longitude.isFinite()) {
                    payload["near"] = mapOf("lat" to latitude, "lng" to longitude)
                }
            }
            FirebaseFunctions.getInstance()
                .getHttpsCallable("autocompletePassengerDestination")
                .call(payload)
                .addOnSuccessListener { result -> resolveDestinationSuggestions(call, result) }
                .addOnFailureListener { error -> rejectDestinationSuggestions(call, error) }
            return
        }
        val empty = JSObject()
        empty.put("suggestions", JSArray())
        call.resolve(empty)
    }

    @PluginMethod
    fun cancelRide(call: PluginCall) {
        // Cancellation path of invokeRideFunction; it needs a non-blank reason.
        invokeRideFunction(call, "cancelRide", false)
    }

    // Envía el nuevo destino junto con la tarifa confirmada por el pasajero.
    @PluginMethod
    fun changePassengerDestination(call: PluginCall) {
        // Changes the ride destination after the passenger confirmed the quoted fare.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val rideId = call.getString("rideId", null)?.trim() ?: ""
        val destination = callablePoint(call.getObject("destination", null))
        val reason = call.getString("reason", null)?.trim() ?: ""
        val fare = call.getDouble("confirmedFareAmount", null)
        // Reason at most 180 characters, fare present and not negative.
        if (rideId.isBlank() || destination == null || reason.length > 180 || fare == null || fare < 0.0) {
            call.reject("El nuevo destino no es válido.", "INVALID_DESTINATION_CHANGE", null, null)
            return
        }
        withOperationalDevicePayload(
            call,
            mutableMapOf(
                "rideId" to rideId,
                "destination" to destination,
                "reason" to reason,
                "confirmedFareAmount" to fare
            )
        ) { payload -> callChangeRideDestination(call, rideId, payload) }
    }

    @PluginMethod
    fun changePassengerPickup(call: PluginCall) {
        // Pickup counterpart of changePassengerDestination; it has no reason field.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val rideId = call.getString("rideId", null)?.trim() ?: ""
        val pickup = callablePoint(call.getObject("pickup", null))
        val fare = call.getDouble("confirmedFareAmount", null)
        if (rideId.isBlank() || pickup == null || fare == null || fare < 0.0) {
            call.reject("El nuevo punto de recojo no es válido.", "INVALID_PICKUP_CHANGE", null, null)
            return
        }
        withOperationalDevicePayload(
            call,
            mutableMapOf("rideId" to rideId, "pickup" to pickup, "confirmedFareAmount" to fare)
        ) { payload -> callChangeRidePickup(call, rideId, payload) }
    }

    @PluginMethod
    fun checkNotificationPermission(call: PluginCall) {
        // Read only, no prompt is shown.
        call.resolve(notificationPermissionResult())
    }

    // Consulta la disponibilidad para el servicio y el origen indicados.
    @PluginMethod
    fun checkPassengerAvailability(call: PluginCall) {
        // Checks driver availability for a service type at an origin.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val serviceType = call.getString("serviceType", null)?.trim() ?: ""
        val origin = callablePoint(call.getObject("origin", null))
        if (serviceType.isBlank() || origin == null) {
            call.reject("No pudimos comprobar la disponibilidad.", "INVALID_AVAILABILITY_CHECK", null, null)
            return
        }
        FirebaseFunctions.getInstance()
            .getHttpsCallable("checkPassengerAvailability")
            .call(mapOf("serviceType" to serviceType, "origin" to origin))
            .addOnSuccessListener { result -> resolvePassengerAvailability(call, serviceType, result) }
            .addOnFailureListener { error -> rejectPassengerAvailability(call, error) }
    }

    @PluginMethod
    fun checkPhoneRegistrationAvailability(call: PluginCall) {
        // Asks whether a phone number can register. Only digits are kept from the input.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val digits = call.getString("phone", null)?.filter { it.isDigit() } ?: ""
        // Nine digits starting with 9; the country code +51 is added below.
        if (!Regex("^9\\d{8}$").matches(digits)) {
            call.reject("Revisa el número de celular.", "INVALID_PHONE_NUMBER", null, null)
            return
        }
        FirebaseFunctions.getInstance()
            .getHttpsCallable("checkPhoneRegistrationAvailability")
            .call(mapOf("phone" to "+51" + digits))
            .addOnSuccessListener { result -> resolvePhoneRegistrationAvailability(call, result) }
            .addOnFailureListener { error -> rejectPhoneRegistrationAvailability(call, error) }
    }

    @PluginMethod
    fun checkTrackingPermissions(call: PluginCall) {
        // Read only, no prompt is shown.
        call.resolve(permissionResult())
    }

    @PluginMethod
    fun claimOperationalDevice(call: PluginCall) {
        // The action defaults to "inspect" when not given.
        invokeOperationalDevice(
            call,
            "claimOperationalDevice",
            call.getString("action", null) ?: "inspect"
        )
    }

    // Retira las notificaciones de viaje, salvo la del viaje indicado en keepRideId.
    @PluginMethod
    fun clearRideNotifications(call: PluginCall) {
        // Example: keepRideId "abc" keeps tag "ride_abc" and cancels every other notification
        // whose tag starts with "ride_".
        val keepTag = call.getString("keepRideId", null)
            ?.takeUnless { it.isBlank() }
            ?.let { "ride_$it" }
        // Failures are swallowed; the call resolves in any case.
        runCatching {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            manager.activeNotifications
                .filter { it.tag?.startsWith("ride_") == true && it.tag != keepTag }
                .forEach { manager.cancel(it.tag, it.id) }
        }
        call.resolve()
    }

    @PluginMethod
    fun completePassengerRideEarly(call: PluginCall) {
        // Ends a ride early with an optional actual drop-off point.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
        val rideId = call.getString("rideId", null)?.trim() ?: ""
        val reason = call.getString("reason", null)?.trim() ?: ""
        val dropoffInput: JSObject? = call.getObject("actualDropoff", null)
        // An invalid drop-off is left out instead of rejecting; valid capture times are added to
        // it.
        val actualDropoff = callablePoint(dropoffInput)?.toMutableMap()?.also { dropoff ->
            dropoffInput?.optDouble("capturedAtMs", Double.NaN)
                ?.takeIf { it.isFinite() && it > 0.0 }
                ?.let { dropoff["capturedAtMs"] = it.toLong() }
            putCaptureClock(
                dropoff,
                dropoffInput?.optDouble("ageMs", Double.NaN),
                dropoffInput?.optDouble("deviceNowMs", Double.NaN)
            )
        }
        // Only rideId and reason length can reject.
        if (rideId.isBlank() || reason.length > 180) {
            call.reject("No pudimos confirmar el punto final.", "INVALID_EARLY_COMPLETION", null, null)
            return
        }
        val payload = mutableMapOf<String, Any?>("rideId" to rideId, "reason" to reason)
        if (actualDropoff != null) {
            payload["actualDropoff"] = actualDropoff
        }
        withOperationalDevicePayload(call, payload) { devicePayload -> callCompleteRideEarly(call, rideId, devicePayload) }
    }

    @PluginMethod
    fun confirmPassengerIdentity(call: PluginCall) {
        // Setup and sign-in checks happen inside callIdentityFunction.
        val displayName = call.getString("displayName", null)?.trim() ?: ""
        val payload: Map<String, Any> = if (displayName.isBlank()) {
            emptyMap()
        } else {
            // The display name is capped at 80 characters; blank sends an empty payload.
            mapOf("displayName" to displayName.take(80))
        }
        callIdentityFunction(call, "confirmPassengerIdentity", payload)
    }

    @PluginMethod
    fun confirmPhoneVerification(call: PluginCall) {
        // Completes SMS verification by linking the phone credential to the current user.
        if (!requireFirebase(call)) return
        // The id stored by the verification callback wins; the call's id is used only when it is
        // 10 to 2048 characters.
        val verificationId = pendingPhoneVerificationId
            ?: call.getString("verificationId", null)?.trim()
                ?.takeIf { it.length in 10..2048 }
        val code = call.getString("code", null)?.trim() ?: ""
        // The code must be exactly six digits.
        if (verificationId != null && !verificationId.isBlank() && Regex("^\\d{6}$").matches(code)) {
            try {
                // getCredential can throw before any task exists, hence the catch.
                linkPhoneCredential(call, PhoneAuthProvider.getCredential(verificationId, code), false)
            } catch (error: FirebaseAuthException) {
                val issue = phoneVerificationIssue(error)
                call.reject(issue.second, issue.first, error, null)
            }
            return
        }
        call.reject("Solicita el código e ingresa los 6 dígitos.", "INVALID_SMS_CODE", null, null)
    }

    @PluginMethod
    fun copyText(call: PluginCall) {
        // Copies trimmed text to the clipboard; blank text rejects.
        val text = call.getString("text", null)?.trim() ?: ""
        if (text.isBlank()) {
            call.reject("No hay nada para copiar.", "INVALID_COPY_TEXT", null, null)
            return
        }
        try {
            // The label defaults to a fixed app name.
            val clipboard = context.getSystemService("clipboard") as ClipboardManager
            clipboard.setPrimaryClip(
                ClipData.newPlainText(call.getString("label", null) ?: "Dorravex", text)
            )
            val result = JSObject()
            result.put("copied", true)
            call.resolve(result)
        } catch (error: Exception) {
            call.reject("No pudimos copiarlo.", "COPY_FAILED", error, null)
        }
    }

    @PluginMethod
    fun createPassengerAccount(call: PluginCall) {
        // Creates an email account. Only a minimal format check is made locally; the password
        // needs at least 8 characters.
        if (!requireFirebase(call)) return
        val email = call.getString("email", null)?.trim() ?: ""
        val password = call.getString("password", null) ?: ""
        if (!email.contains("@") || password.length < 8) {
            call.reject(
                "Usa un correo válido y una contraseña de al menos 8 caracteres.",
                "INVALID_ACCOUNT_INPUT",
                null,
                null
            )
            return
        }
        // finishPassengerAccountCreation sends the verification email next.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
            .addOnSuccessListener { result -> finishPassengerAccountCreation(call, result) }
            .addOnFailureListener { error -> rejectPassengerAccountCreation(call, error) }
    }

    /**
     * The share link comes back as {ok, url}. A result that is not a map yields an empty URL.
     */
    @PluginMethod
    fun createRideShareLink(call: PluginCall) = invokeSimpleRideCallable(call, "createRideShareLink", mapOf("baseUrl" to "https://app.example")) { result ->
        rideShareLinkResponse(result as? Map<*, *>)
    }

    @PluginMethod
    fun createSupportTicket(call: PluginCall) {
        // Opens a support ticket with a fixed category list.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
            return
        }
        val category = call.getString("category")?.trim().orEmpty()
        val message = call.getString("message")?.trim().orEmpty()
        // Categories outside this set reject.
        val validCategories = setOf("registro", "cobro", "ubicacion", "objeto_olvidado", "incidencia", "seguridad")
        if (category !in validCategories) {
            call.reject("La categoría no es válida.", "INVALID_SUPPORT_CATEGORY")
            return
        }
        // Message 10 to 1000 characters after trimming.
        if (message.length !in 10..1000) {
            call.reject("Describe tu consulta con al menos 10 caracteres.", "INVALID_SUPPORT_MESSAGE")
            return
        }
        val payload = mutableMapOf<String, Any?>("category" to category, "message" to message)
        // Registration tickets are marked as coming from the passenger flow.
        if (category == "registro") payload["flow"] = "passenger"
        val relatedRideId = call.getString("relatedRideId")?.trim()?.takeIf { it.isNotBlank() }
        if (relatedRideId != null) payload["relatedRideId"] = relatedRideId
        // Firebase.functions is the default Functions instance, as FirebaseFunctions.getInstance()
        // elsewhere.
        Firebase.functions.getHttpsCallable("createTicket").call(payload).addOnSuccessListener { result -> resolveSupportTicket(call, result) }
            .addOnFailureListener { error -> rejectSupportTicket(call, error) }
    }

    @PluginMethod
    fun deleteMyAccount(call: PluginCall) {
        // Deletes the whole account or only the passenger role; confirmed must be true.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
            return
        }
        if (call.getBoolean("confirmed") != true) {
            call.reject("Confirma que deseas eliminar tu cuenta.", "ACCOUNT_DELETE_NOT_CONFIRMED")
            return
        }
        // Any scope other than "role" means the whole account.
        val scope = if (call.getString("scope") == "role") "role" else "account"
        Firebase.functions.getHttpsCallable("deleteMyAccount").call(if (scope == "role") mapOf("confirmed" to true, "scope" to "role") else mapOf("confirmed" to true)).addOnSuccessListener { result -> onMyAccountDeleted(call, result) }
            .addOnFailureListener { error -> onMyAccountDeleteFailed(call, error) }
    }

    @PluginMethod
    fun deletePassengerPlace(call: PluginCall) {
        if (!requireFirebase(call)) return
        // placeId is forwarded as read, including null.
        Firebase.functions.getHttpsCallable("deletePassengerPlace")
            .call(mapOf("placeId" to call.getString("placeId")))
            .addOnSuccessListener { onPassengerPlaceDeleted(call) }
            .addOnFailureListener { error -> onPassengerPlaceDeleteFailed(call, error) }
    }

    @PluginMethod
    fun deletePassengerTrustedContact(call: PluginCall) {
        if (!requireFirebase(call)) return
        // contactId is forwarded as read, including null.
        Firebase.functions.getHttpsCallable("deletePassengerTrustedContact")
            .call(mapOf("contactId" to call.getString("contactId")))
            .addOnSuccessListener { onPassengerTrustedContactDeleted(call) }
            .addOnFailureListener { error -> onPassengerTrustedContactDeleteFailed(call, error) }
    }

    @PluginMethod
    fun discardUnverifiedAccount(call: PluginCall) {
        // Discards an account that has neither a verified email nor a phone.
        if (!requireFirebase(call)) return
        val auth = FirebaseAuth.getInstance()
        // With nobody signed in there is nothing to discard.
        val user = auth.currentUser ?: run {
            call.resolve(firebaseStatus())
            return
        }
        val clear = { finishDiscardUnverifiedAccount(auth, call) }
        // A verified account is only signed out, never deleted here.
        if (user.isEmailVerified || !user.phoneNumber.isNullOrBlank()) {
            clear()
            return
        }
        // Cuenta sin verificar: se descarta primero en el backend.
        Firebase.functions.getHttpsCallable("discardMyIncompleteAccount")
            .call(emptyMap<String, Any>())
            .addOnSuccessListener { clear() }
            .addOnFailureListener { deleteUnverifiedUser(user, clear) }
    }

    @PluginMethod
    fun downloadAndInstallUpdate(call: PluginCall) {
        // When isPlayDistribution is true the store listing opens instead of a direct download.
        if (isPlayDistribution()) {
            openPlayStoreListing(call)
            return
        }
        val downloadUrl = call.getString("downloadUrl")?.trim().orEmpty()
        val fileName = call.getString("fileName")?.trim().orEmpty()
        val expectedSha256 = call.getString("sha256")?.trim().orEmpty()
        // Any throwable from the downloader is wrapped into an Exception for reject.
        runCatching {
            UpdateDownloader.startDownload(activity, downloadUrl, fileName, expectedSha256)
        }.onSuccess { value ->
            call.resolve(updateStateJson(value))
        }.onFailure { error ->
            call.reject("No pudimos iniciar la descarga segura.", "UPDATE_DOWNLOAD_FAILED", error as? Exception ?: Exception(error))
        }
    }

    @PluginMethod
    fun geocodePassengerDestination(call: PluginCall) {
        // Geocodes a chosen destination; text must be 3 to 120 characters.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
            return
        }
        val address = call.getString("address")?.trim().orEmpty()
        if (address.length !in 3..120) {
            call.reject("Escribe una dirección o lugar válido.", "INVALID_DESTINATION_QUERY")
            return
        }
        val payload = mutableMapOf<String, Any?>("address" to address)
        val placeId = call.getString("placeId")?.trim()?.takeIf { it.isNotBlank() }
        if (placeId != null) payload["placeId"] = placeId
        val sessionToken = call.getString("sessionToken")?.trim()?.takeIf { it.isNotBlank() }
        if (sessionToken != null) payload["sessionToken"] = sessionToken
        // Optional placeId and sessionToken are forwarded when non-blank.
        geocodePassengerDestination(call, Firebase.functions.getHttpsCallable("geocodePassengerDestination").call(payload))
    }

    @PluginMethod
    fun getCapabilities(call: PluginCall) {
        val packageVersion = DorravexApplication.version
        val context: Context = getContext()
        // All three capabilities follow the same Firebase configuration check.
        val supported = DorravexApplication.isFirebaseConfigured(context)
        call.resolve(JSObject().apply {
            put("nativeAuth", supported)
            put("nativePush", supported)
            put("appCheckPlayIntegrity", supported)
        })
    }

    @PluginMethod
    fun getFirebaseStatus(call: PluginCall) {
        // Never rejects; it reports configured false instead.
        call.resolve(firebaseStatus())
    }

    @PluginMethod
    fun getMobileReleasePolicy(call: PluginCall) {
        if (!requireFirebase(call)) return
        // The request values are fixed in code, not read from the call.
        getMobileReleasePolicy(call, "field", 78, Firebase.functions.getHttpsCallable("getMobileReleasePolicy").call(
            mapOf("app" to "passenger", "track" to "field", "distribution" to "direct", "installedVersionCode" to 78)
        ))
    }

    @PluginMethod
    fun getMyReferralSummary(call: PluginCall) {
        // Loads the referral summary for the signed-in user.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesi\u00f3n.", "UNAUTHENTICATED")
            return
        }
        getMyReferralSummary(call, Firebase.functions.getHttpsCallable("getMyReferralSummary").call(null))
    }

    @PluginMethod
    fun getNearbyUnitsPreview(call: PluginCall) {
        // No sign-in check here; a failed lookup resolves through resolveNearbyUnitsUnavailable.
        if (!requireFirebase(call)) return
        val origin = callablePoint(call.getObject("origin")) ?: run {
            call.reject("No pudimos leer tu ubicaci\u00f3n.", "INVALID_NEARBY_UNITS_POINT")
            return
        }
        getNearbyUnitsPreview(call, Firebase.functions.getHttpsCallable("getNearbyUnitsPreview")
            .call(mapOf("origin" to origin)))
    }

    @PluginMethod
    fun getOnboardingRuntimeConfig(call: PluginCall) {
        // The flow is fixed to passenger.
        if (!requireFirebase(call)) return
        getOnboardingRuntimeConfig(call, Firebase.functions.getHttpsCallable("getOnboardingRuntimeConfig")
            .call(mapOf("flow" to "passenger")))
    }

    @PluginMethod
    fun getOperationalDeviceState(call: PluginCall) = invokeOperationalDevice(call, "getOperationalDeviceState", null)

    /**
     * Uses a session-ended message when nobody is signed in.
     */
    @PluginMethod
    fun getPassengerAccountState(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Tu sesi\u00f3n termin\u00f3. Ingresa nuevamente.", "UNAUTHENTICATED")
            return
        }
        getPassengerAccountState(call, Firebase.functions.getHttpsCallable("getPassengerAccountState").call(null))
    }

    @PluginMethod
    fun getPassengerHome(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesi\u00f3n.", "UNAUTHENTICATED")
            return
        }
        // true allows one permission retry.
        requestPassengerHome(call, true)
    }

    @PluginMethod
    fun getPassengerIdentity(call: PluginCall) = callIdentityFunction(call, "getPassengerIdentity", emptyMap())

    @PluginMethod
    fun getPassengerPlaces(call: PluginCall) {
        // Loads saved places for the signed-in user.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesi\u00f3n.", "UNAUTHENTICATED")
            return
        }
        Firebase.functions.getHttpsCallable("getPassengerPlaces").call(null).addOnSuccessListener { result -> resolvePassengerPlaces(call, result) }
            .addOnFailureListener { error -> rejectPassengerPlaces(call, error) }
    }

    @PluginMethod
    fun getPassengerRideHistory(call: PluginCall) {
        // Reads the ride history directly from Firestore instead of through a callable.
        if (!requireFirebase(call)) return
        val user = FirebaseAuth.getInstance().currentUser ?: run {
            call.reject("Debes iniciar sesi\u00f3n.", "UNAUTHENTICATED")
            return
        }
        // The newest 8 rides of this user, read from the server so the cache is bypassed.
        FirebaseFirestore.getInstance()
            .collection("rides")
            .whereEqualTo("passengerUid", user.uid)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(8L)
            .get(Source.SERVER)
            .addOnSuccessListener { snapshot -> resolvePassengerRideHistory(call, snapshot) }
            .addOnFailureListener { error -> rejectPassengerRideHistory(call, error) }
    }

    @PluginMethod
    fun getPassengerServiceOptions(call: PluginCall) {
        // Both points must be valid before asking for options.
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesi\u00f3n.", "UNAUTHENTICATED")
            return
        }
        val origin = callablePoint(call.getObject("origin"))
        val destination = callablePoint(call.getObject("destination"))
        if (origin == null || destination == null) {
            call.reject("No pudimos preparar las opciones de viaje.", "INVALID_SERVICE_OPTIONS")
            return
        }
        Firebase.functions.getHttpsCallable("getPassengerServiceOptions").call(mapOf("origin" to origin, "destination" to destination)).addOnSuccessListener { result -> resolvePassengerServiceOptions(call, result) }
            .addOnFailureListener { error -> rejectPassengerServiceOptions(call, error) }
    }

    @PluginMethod
    fun getPassengerTrustedContacts(call: PluginCall) {
        // No sign-in check is made before this callable.
        if (!requireFirebase(call)) return
        Firebase.functions.getHttpsCallable("getPassengerTrustedContacts").call(null).addOnSuccessListener { result -> resolvePassengerTrustedContacts(call, result) }
            .addOnFailureListener { error -> rejectPassengerTrustedContacts(call, error) }
    }

    @PluginMethod
    fun getPrecisePosition(call: PluginCall) {
        // Checks permissions and location services, clamps the options, and hands the work to a
        // LocationTracker.
        val previewMode = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarsePreviewMode = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // When the service state cannot be read it is assumed enabled.
        val serviceEnabled = runCatching {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            when {
                locationManager == null -> true
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> locationManager.isLocationEnabled
                else -> locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }
        }.getOrDefault(true)
        // The permission check comes before the service check.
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

        // Approximate mode only when fine location is missing but coarse is granted.
        val useApproximate = !previewMode && coarsePreviewMode
        // Example: targetAccuracyM 200 becomes 100 and 2 becomes 5; a missing value becomes 15.
        val target = call.getDouble("targetAccuracyM", null)?.takeUnless { it.isNaN() || it.isInfinite() }
            ?.coerceIn(5.0, 100.0) ?: 15.0
        // Timeout is clamped to 1 to 20 s (default 8 s); max age to 0 to 300 s (default 10 s).
        val timeoutMs = call.getDouble("timeoutMs", null)?.takeUnless { it.isNaN() || it.isInfinite() }
            ?.coerceIn(1_000.0, 20_000.0)?.toLong() ?: 8_000L
        val maxAgeMs = call.getDouble("maxAgeMs", null)?.takeUnless { it.isNaN() || it.isInfinite() }
            ?.coerceIn(0.0, 300_000.0)?.toLong() ?: 10_000L
        val tracker = LocationTracker(context, target, timeoutMs, maxAgeMs, useApproximate, BooleanResultFunction(call, useApproximate))
        // The tracker starts on its own handler thread.
        tracker.handler.post(LocationRequester(tracker, 1))
    }

    @PluginMethod
    fun getPushRegistration(call: PluginCall) {
        // Resolves through SuccessDispatcher and SimpleFailureCallback with the call.
        if (!requireFirebase(call)) return
        PushTokenRegistrar.ensureInstallationId(context).addOnSuccessListener(SuccessDispatcher(PluginDispatcher(call, 4), 1)).addOnFailureListener(SimpleFailureCallback(call, 5))
    }

    @PluginMethod
    fun getRideParticipantCard(call: PluginCall) =
        invokeSimpleRideCallable(call, "getRideParticipantCard", buildResult = { rideParticipantCard(it as? Map<*, *>) })

    @PluginMethod
    fun getUpdateDownloadState(call: PluginCall) {
        // Play builds report an idle download state without asking the downloader.
        if (isPlayDistribution()) {
            call.resolve(
                JSObject().apply {
                    put("state", "idle")
                    put("progress", 0)
                    put("downloadedBytes", 0)
                    put("totalBytes", 0)
                    put("downloadId", -1)
                    put("fileName", "")
                    put("canInstall", false)
                    put("permissionRequired", false)
                    put("error", "")
                }
            )
            return
        }
        // Otherwise the downloader's state map is returned as-is.
        runCatching { UpdateDownloader.getStatus(activity) }
            .onSuccess { call.resolve(updateStateJson(it)) }
            .onFailure {
                call.reject("No pudimos consultar la descarga.", "UPDATE_STATE_FAILED", it as? Exception ?: Exception(it), null)
            }
    }

    /**
     * Stops every Firestore listener before the plugin goes away; the trip tracking service is not
     * stopped here.
     */
    override fun handleOnDestroy() {
        stopActiveRideListener()
        stopRideMessagesListener()
        stopSupportTicketsListener()
        stopSupportMessagesListener()
        super.handleOnDestroy()
    }

    /**
     * A notification tapped while the app runs arrives here.
     */
    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        emitPushAction(intent)
    }

    /**
     * Order: the trip-stop callback, then the photo picker launcher, then any push extras on the
     * launching intent.
     */
    override fun load() {
        super.load()
        listenTripLocationStops()
        // Registered during load, before the picker can be launched.
        passengerPhotoPickerLauncher = bridge.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> passengerPhotoPickerResult(uri) }
        emitPushAction(activity.intent)
    }

    @PluginMethod
    fun markRideMessagesRead(call: PluginCall) = invokeSimpleRideCallable(call, "markRideMessagesRead")

    @PluginMethod
    fun markSupportTicketRead(call: PluginCall) = invokeSupportCallable(call, "markTicketRead", false)

    @PluginMethod
    fun openAppSettings(call: PluginCall) {
        // Opens this app's system settings page.
        try {
            context.startActivity(
                Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null)
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            call.resolve(JSObject().apply { put("opened", true) })
        } catch (e: Exception) {
            call.reject("No pudimos abrir los ajustes de tu celular.", "SETTINGS_UNAVAILABLE", e, null)
        }
    }

    @PluginMethod
    fun openDownloadedUpdateInstaller(call: PluginCall) {
        // Play builds send the user to the store listing instead.
        if (isPlayDistribution()) {
            openPlayStoreListing(call)
            return
        }
        runCatching { UpdateDownloader.openInstaller(activity) }
            .onSuccess { call.resolve(updateStateJson(it)) }
            .onFailure {
                // An IllegalArgumentException message is shown unless blank or Kotlin's default
                // require() text; otherwise a fixed message is used.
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
        // Opens only https links on one fixed host; anything else rejects.
        val rawUrl = call.getString("url", null).orEmpty().trim()
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull()
        if (uri?.scheme != "https" || uri?.host?.lowercase(Locale.ROOT) != "transit.example") {
            call.reject("El enlace no es válido.", "INVALID_EXTERNAL_URL", null, null)
            return
        }
        try {
            // Opens the link as a Custom Tab through a plain VIEW intent with the Custom Tabs extras.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val extras = Bundle()
            // A session extra, even null, marks the VIEW intent as a Custom Tab request for
            // browsers that support it.
            extras.putBinder("android.support.customtabs.extra.SESSION", null)
            intent.putExtras(extras)
            // Toolbar colour as an ARGB int; title visibility 1 shows the page title.
            intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0xFF0B4A34.toInt())
            intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1)
            activity.startActivity(intent)
            call.resolve(JSObject().apply { put("opened", true) })
        } catch (e: Exception) {
            call.reject("No encontramos un navegador compatible.", "BROWSER_UNAVAILABLE", e, null)
        }
    }

    @PluginMethod
    fun openSupportWhatsApp(call: PluginCall) {
        // A blank message falls back to a fixed greeting.
        val message = call.getString("message", null).orEmpty().trim().ifEmpty { "Hola, necesito ayuda con Rutalia." }
        val requestedNumberUrl = call.getString("url", null).orEmpty().trim()
        val trustedWhatsAppNumberUrl = Pattern.compile("^https://wa\\.me/51\\d{9}$")
        // The URL is accepted only when it matches the fixed pattern; otherwise the built-in
        // number is used.
        val numberUrl = requestedNumberUrl.takeIf { trustedWhatsAppNumberUrl.matcher(it).matches() }
            ?: "https://wa.me/51900000000"
        // URLEncoder encodes spaces as "+".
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
        // running is true when the service has a ride and either no rideId was asked or it
        // matches.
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
        // Lets the user pick a source: "gallery" or "camera", ignoring case and spaces.
        if (!requireFirebase(call)) {
            return
        }
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null, null)
            return
        }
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
    fun releaseOperationalDevice(call: PluginCall) {
        // No action field is sent.
        invokeOperationalDevice(call, "releaseOperationalDevice", null)
    }

    @PluginMethod
    fun reportRideRouteDisagreement(call: PluginCall) {
        val reason = call.getString("reason")?.trim().orEmpty()
        // Reason 8 to 220 characters after trimming.
        if (reason.length !in 8..220) {
            return call.reject("Describe brevemente el desacuerdo.", "INVALID_ROUTE_DISAGREEMENT")
        }
        invokeSimpleRideCallable(call, "reportRideRouteDisagreement", mapOf("reason" to reason))
    }

    @PluginMethod
    fun resendEmailVerification(call: PluginCall) {
        if (!requireFirebase(call)) return
        // Re-sends the verification email for the signed-in user.
        val user = FirebaseAuth.getInstance().currentUser
            ?: return call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
        sendDorravexEmailVerification(
            user = user,
            onSent = { resolveEmailVerificationSent(call) },
            onError = { error -> rejectEmailVerification(call, error) },
        )
    }

    @PluginMethod
    fun requestPassengerRide(call: PluginCall) {
        // Requests a ride from a quote id and payment method.
        if (!requireFirebase(call)) return
        FirebaseAuth.getInstance().currentUser
            ?: return call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
        val quoteId = call.getString("quoteId")?.trim().orEmpty()
        val paymentMethod = call.getString("paymentMethod")?.trim().orEmpty()
        // Only the three listed payment methods pass.
        if (quoteId.isBlank() || paymentMethod !in listOf("efectivo", "yape", "plin")) {
            return call.reject("No pudimos pedir este viaje. Revisa los datos e inténtalo otra vez.", "INVALID_RIDE_REQUEST")
        }
        // The ride callable runs only after the installation id of this device is known. A failure
        // to get it is reported as DEVICE_SESSION_UNAVAILABLE.
        FirebaseInstallations.getInstance().id.addOnSuccessListener { installationId ->
            submitPassengerRide(quoteId, paymentMethod, call, installationId)
        }.addOnFailureListener { rejectDeviceSession(call, it) }
    }

    @PluginMethod
    fun requestTrackingPermissions(call: PluginCall) {
        // Already granted resolves without prompting.
        if (getPermissionState("location") == PermissionState.GRANTED) return call.resolve(permissionResult())
        // "locationPermissionCallback" must match that method's name.
        requestPermissionForAlias("location", call, "locationPermissionCallback")
    }

    @PluginMethod
    fun requestNotificationPermission(call: PluginCall) {
        // 33 is Android 13, where notifications need a runtime permission.
        if (Build.VERSION.SDK_INT < 33 || getPermissionState("notifications") == PermissionState.GRANTED) {
            return call.resolve(notificationPermissionResult())
        }
        requestPermissionForAlias("notifications", call, "notificationPermissionCallback")
    }

    @PluginMethod
    fun resolveMySos(call: PluginCall) {
        val resolution = call.getString("resolution")?.trim().orEmpty()
        val safeConfirmed = call.getBoolean("safeConfirmed") == true
        // Only the two resolutions pass, and safety must be confirmed.
        if (resolution !in listOf("resume_previous", "cancelled") || !safeConfirmed) {
            return call.reject("Confirma que estás a salvo y elige cómo continuar.", "INVALID_SOS_RESOLUTION")
        }
        invokeSimpleRideCallable(call, "resolveMySos", mapOf("resolution" to resolution, "safeConfirmed" to true)) { mySosResult(it as? Map<*, *>) }
    }

    @PluginMethod
    fun respondSeparationPrompt(call: PluginCall) {
        val answer = call.getString("answer")?.trim().orEmpty()
        // Only "ended", "ok" and "help" pass.
        if (answer !in listOf("ended", "ok", "help")) {
            return call.reject("Respuesta no válida.", "INVALID_SEPARATION_ANSWER")
        }
        invokeSimpleRideCallable(call, "respondSeparationPrompt", mapOf("answer" to answer)) { separationPromptResult(it as? Map<*, *>) }
    }

    @PluginMethod
    fun reverseGeocodePassengerOrigin(call: PluginCall) {
        val lat = call.getDouble("lat")
        val lng = call.getDouble("lng")

        // Coordinates must be finite and within normal latitude and longitude ranges.
        if (lat == null || lng == null || !lat.isFinite() || !lng.isFinite() || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
            return call.reject("La ubicación no es válida.", "INVALID_ORIGIN_LOCATION")
        }
        // With no geocoder on the device the cloud lookup answers, with no local fallback text.
        if (!Geocoder.isPresent()) {
            return resolveCloudFallback(call, lat, lng, null)
        }
        // Addresses are requested in Spanish for Peru. At most 3 results are fetched.
        val geocoder = Geocoder(context, Locale("es", "PE"))
        // API 33 and up answer through GeocodeCallback; older versions block, so the lookup runs
        // on a new thread.
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocation(lat, lng, 3, GeocodeCallback(this, call, lat, lng))
            return
        }
        Thread {
            geocodePassengerOrigin(geocoder, call, lat, lng)
        }.start()
    }

    @PluginMethod
    @Throws(JSONException::class)
    fun savePassengerPlace(call: PluginCall) {
        if (!requireFirebase(call)) return
        // getDouble throws JSONException when lat or lng is missing, which the @Throws covers.
        val location = call.getObject("location")
        val data = mutableMapOf<String, Any?>(
            "kind" to call.getString("kind"),
            "name" to call.getString("name"),
            "addressText" to call.getString("addressText"),
            "location" to mapOf(
                "lat" to location?.getDouble("lat"),
                "lng" to location?.getDouble("lng"),
            ),
        )
        // placeId present means update; absent means create.
        call.getString("placeId")?.takeIf { it.isNotBlank() }?.let { data["placeId"] = it }
        FirebaseFunctions.getInstance().getHttpsCallable("savePassengerPlace").call(data)
            .addOnSuccessListener { result -> resolveSavedPassengerPlace(call, result) }
            .addOnFailureListener { error -> rejectPassengerPlaceSave(call, error) }
    }

  @PluginMethod
  fun savePassengerTrustedContact(call: PluginCall) {
    if (!requireFirebase(call)) return
    val payload =
      mutableMapOf(
        Pair("name", call.getString("name", null)),
        Pair("phone", call.getString("phone", null)),
      )
    // contactId present means update.
    call.getString("contactId", null)?.takeIf { it.isBlank().not() }?.also { payload.put("contactId", it) }
    Firebase.functions.getHttpsCallable("savePassengerTrustedContact").call(payload)
      .addOnSuccessListener { result -> resolveTrustedContactSaved(call, result) }
      .addOnFailureListener { error -> rejectTrustedContactSave(this, call, error) }
  }

  @PluginMethod
  fun sendPasswordReset(call: PluginCall) {
    if (!requireFirebase(call)) return
    val email = call.getString("email", null)?.trim().orEmpty()
    // Only blank input and a missing "@" are rejected locally.
    if (email.isBlank() || email.contains("@", false).not()) {
      call.reject("Indica un correo válido.", "INVALID_EMAIL")
      return
    }
    Firebase.functions.getHttpsCallable("requestPasswordReset").call(
      mapOf(Pair("email", email)),
    ).addOnSuccessListener { result -> resolvePasswordResetSent(call, result) }
      // Only some callable failures are final; the rest fall back to the Firebase Auth email.
      .addOnFailureListener { error -> handlePasswordResetFailure(this, call, { sendAuthPasswordReset(email, call) }, error) }
  }

  @PluginMethod
  fun sendRideMessage(call: PluginCall) {
    val text = call.getString("text", null)?.trim().orEmpty()
    // Text 1 to 300 characters after trimming.
    if (text.isBlank() || text.length > 300) {
      call.reject("El mensaje debe tener entre 1 y 300 caracteres.", "INVALID_RIDE_MESSAGE")
      return
    }
    val clientMessageId =
      call.getString("clientMessageId", null)
        ?.trim()
        ?.takeIf(CLIENT_MESSAGE_ID::matches)
    // clientMessageId is sent only when it matches CLIENT_MESSAGE_ID.
    val payload = mutableMapOf(Pair("text", text))
    if (clientMessageId != null) {
      payload.put("clientMessageId", clientMessageId)
    }
    invokeSimpleRideCallable(call, "sendRideMessage", payload)
  }

  @PluginMethod
  fun sendRideQuickMessage(call: PluginCall) {
    val code = call.getString("code", null)?.trim().orEmpty()
    if (
      code !in
        setOf(
          "ya_llegue",
          "no_te_veo",
          "estoy_esperando",
          "voy_saliendo",
          "un_momento",
        )
    ) {
      // Only the listed codes are accepted.
      call.reject("El mensaje rápido no es válido.", "INVALID_QUICK_MESSAGE")
      return
    }
    invokeSimpleRideCallable(
      call,
      "sendRideQuickMessage",
      mapOf(Pair("code", code)),
    )
  }

  @PluginMethod
  fun setAppLanguage(call: PluginCall) {
    // Idioma de interfaz elegido por la persona; se guarda en SharedPreferences.
    val lang = if (call.getString("lang", null) == "en") "en" else "es"
    // Aplica el idioma al caché en memoria.
    AppLanguage.current = lang
    val prefs =
      context.applicationContext.getSharedPreferences("dorravex_app_language", Context.MODE_PRIVATE)
    // Prefs and push are touched only when the language changed.
    if (prefs.getString("lang", null) != lang) {
      prefs.edit().putString("lang", lang).apply()
      // Si el dispositivo ya tiene una instalación registrada, vuelve a
      // registrarlo para push.
      if (PushTokenRegistrar.getInstallationId(context) != null) {
        // Push is registered again only when an installation id already exists.
        PushTokenRegistrar.registerForPush(context)
      }
    }
    // Idioma de los correos y mensajes que envía Firebase Auth.
    if (DorravexApplication.isFirebaseConfigured(context)) {
      FirebaseAuth.getInstance().setLanguageCode(lang)
    }
    // The resolved lang is the normalised value.
    call.resolve(JSObject().apply { put("lang", lang) })
  }

  @PluginMethod
  fun shareText(call: PluginCall) {
    // Opens the system chooser with the trimmed message.
    val message = call.getString("message", null)?.trim().orEmpty()
    if (message.isBlank()) {
      call.reject("No hay un mensaje para compartir.", "INVALID_SHARE_MESSAGE")
      return
    }
    try {
      val intent =
        Intent(Intent.ACTION_SEND).apply {
          type = "text/plain"
          putExtra(Intent.EXTRA_TEXT, message)
        }
      // A blank title falls back to "Compartir".
      activity.startActivity(
        Intent.createChooser(
          intent,
          call.getString("title", null)
            ?.trim()
            ?.takeIf { it.isBlank().not() } ?: "Compartir",
        ),
      )
      call.resolve(JSObject().apply { put("opened", true) })
    } catch (error: Exception) {
      call.reject("No encontramos una aplicación para compartir.", "SHARE_UNAVAILABLE", error)
    }
  }

  @PluginMethod
  fun shareTrustedContactMessage(call: PluginCall) {
    val message = call.getString("message", null)?.trim().orEmpty()
    if (message.isBlank()) {
      call.reject("No hay un mensaje para compartir.", "INVALID_SHARE_MESSAGE")
      return
    }
    // Only digits are kept from the phone.
    val phone = call.getString("phone", null)?.replace(Pattern.compile("\\D").toRegex(), "").orEmpty()
    // WhatsApp solo si hay número; si falla, panel genérico de compartir.
    try {
      val intent =
        if (phone.isBlank()) {
          Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
          }
        } else {
          val encoded = URLEncoder.encode(message, "UTF-8")
          // With a number, a WhatsApp link opens directly without a chooser.
          Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phone?text=$encoded"))
        }
      activity.startActivity(
        if (phone.isBlank()) {
          Intent.createChooser(intent, "Compartir con una persona de confianza")
        } else {
          intent
        },
      )
      call.resolve(JSObject().apply { put("opened", true) })
    } catch (error: Exception) {
      // If the first launch fails, the generic chooser is tried.
      try {
        activity.startActivity(
          Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
              type = "text/plain"
              putExtra(Intent.EXTRA_TEXT, message)
            },
            "Compartir viaje",
          ),
        )
        call.resolve(JSObject().apply { put("opened", true) })
      } catch (fallback: Exception) {
        call.reject("No encontramos una aplicación para compartir.", "SHARE_UNAVAILABLE", fallback)
      }
    }
  }

  @PluginMethod
  fun signInWithEmail(call: PluginCall) {
    // Signs in with email and password; on success a pending Google credential may be linked.
    if (!requireFirebase(call)) return
    val email = call.getString("email", null)?.trim().orEmpty()
    val password = call.getString("password", null).orEmpty()
    if (email.isBlank() || password.isBlank()) {
      call.reject("Correo y contraseña son obligatorios.", "INVALID_CREDENTIAL_INPUT")
      return
    }

    FirebaseAuth
      .getInstance()
      .signInWithEmailAndPassword(email, password)
      .addOnSuccessListener { result ->
        onEmailSignInSuccess(this, call, email, result)
      }.addOnFailureListener { error ->
        rejectEmailSignIn(call, error)
      }
  }

  @PluginMethod
  @Throws(PackageManager.NameNotFoundException::class)
  fun signInWithGoogle(call: PluginCall) {
    if (!requireFirebase(call)) return
    // El id del cliente web de Google se resuelve de google-services.json.
    val webClientId =
      context.resources
        .getIdentifier("default_web_client_id", "string", context.packageName)
        .takeIf { it != 0 }
        ?.let { context.getString(it) }
    if (webClientId == null) {
      call.reject(
        "Google Sign-In no está configurado para esta instalación.",
        "GOOGLE_SIGN_IN_NOT_CONFIGURED",
      )
      return
    }

    val option = GetGoogleIdOption(webClientId)
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    val credentialCallback =
      object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        override fun onResult(result: GetCredentialResponse) {
          handleGoogleCredential(call, result)
        }

        override fun onError(e: GetCredentialException) {
          // Credential Manager errors reject with their own message.
          call.reject(e.message, e)
        }
      }

    CredentialManager.create(context).getCredentialAsync(
      activity,
      request,
      CancellationSignal(),
      ContextCompat.getMainExecutor(context),
      credentialCallback,
    )
  }

  // Turns the Google ID token from Credential Manager into a Firebase sign-in. When the email
  // already has an account with another sign-in method, the Google credential is kept so that
  // signing in with that account links it (linkPendingGoogleCredentialOrFinish).
  private fun handleGoogleCredential(call: PluginCall, result: GetCredentialResponse) {
    // Only a Google ID token credential carries the token.
    val credential = result.credential
    val idToken =
      if (credential.type == "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL") {
        credential.data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN")
      } else {
        null
      }
    if (idToken.isNullOrBlank()) {
      call.reject("No pudimos ingresar con Google.", "GOOGLE_SIGN_IN_FAILED")
      return
    }
    val googleCredential = GoogleAuthProvider.getCredential(idToken, null)
    FirebaseAuth.getInstance().signInWithCredential(googleCredential)
      .addOnSuccessListener { finishSignIn(call) }
      .addOnFailureListener { error ->
        if (error is FirebaseAuthUserCollisionException) {
          pendingGoogleCredential = googleCredential
          pendingGoogleEmail = error.email
          call.reject("Este correo ya tiene una cuenta Rutavia. Ingresa con tu contraseña para unir Google.", "GOOGLE_ACCOUNT_EXISTS", error)
          return@addOnFailureListener
        }
        call.reject("No pudimos ingresar con Google.", "GOOGLE_SIGN_IN_FAILED", error)
      }
  }

  @PluginMethod
  fun signOut(call: PluginCall) {
    // Clears local state, unregisters the push token, then signs out.
    if (!requireFirebase(call)) return
    // Olvida cualquier credencial pendiente del flujo de Google Sign-In.
    pendingGoogleCredential = null
    pendingGoogleEmail = null
    TripNotifications.stopTrackingService(context)
    // Detiene las escuchas en vivo antes de cerrar la sesión.
    stopActiveRideListener()
    stopRideMessagesListener()
    stopSupportTicketsListener()
    stopSupportMessagesListener()
    val installationId = PushTokenRegistrar.getInstallationId(context)
    // The unregister callable runs only with both an installation id and a user.
    val unregisterTask: Task<*> =
      if (installationId == null) {
        Tasks.forResult<Any?>(null)
      } else if (FirebaseAuth.getInstance().currentUser == null) {
        Tasks.forResult<Any?>(null)
      } else {
        Firebase.functions
          .getHttpsCallable("unregisterPushToken")
          .call(mapOf(Pair("installationId", installationId), Pair("platform", "android")))
          .addOnSuccessListener { PushTokenRegistrar.clearInstallationId(context) }
      }

    // El desvínculo del token push espera como máximo 4 s antes de cerrar la sesión.
    Tasks.withTimeout(unregisterTask, 4L, TimeUnit.SECONDS).addOnCompleteListener {
      // Sign-out happens on success, failure or timeout alike.
      FirebaseAuth.getInstance().signOut()
      call.resolve()
    }
  }

  @PluginMethod
  fun startActiveRideListener(call: PluginCall) {
    // Starts the ride document stream for one ride.
    if (!requireFirebase(call)) return
    val user = FirebaseAuth.getInstance().currentUser
    if (user == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
      return
    }
    val rideId = call.getString("rideId", null)?.trim().orEmpty()
    if (rideId.isBlank()) {
      call.reject("El viaje no es válido.", "INVALID_RIDE_ID")
      return
    }
    // Stopping first increments the generation, so callbacks of the old stream are ignored.
    stopActiveRideListener()
    // Generación vigente de la escucha, para distinguirla de las anteriores.
    val generation = rideStreamGeneration
    // onActiveRideSnapshot handles each snapshot.
    activeRideRegistration =
      FirebaseFirestore
        .getInstance()
        .collection("rides")
        .document(rideId)
        .addSnapshotListener { snapshot, error ->
          onActiveRideSnapshot(generation, this, user, snapshot, error)
        }
    call.resolve(JSObject().apply { put("listening", true) })
  }

  @PluginMethod
  fun startPassengerTripLocation(call: PluginCall) {
    // Starts the trip service only for an active status; otherwise it stops it.
    val rideId = call.getString("rideId", null)?.trim().orEmpty()
    val status = call.getString("status", null)?.trim().orEmpty()
    if (rideId.isBlank() || !TripTrackingConfig.isActiveStatus(status)) {
      // An inactive status resolves running false rather than rejecting.
      TripNotifications.stopTrackingService(context)
      call.resolve(JSObject().apply { put("running", false) })
      return
    }
    val running = PassengerTripLocationService.startTracking(context, rideId, status)
    call.resolve(JSObject().apply { put("running", running) })
  }
  // ── Verificación de teléfono e identidad ─────────────────────────────

  @PluginMethod
  fun startPhoneVerification(call: PluginCall) {
    // Starts SMS verification for a Peruvian mobile number.
    if (!requireFirebase(call)) return
    if (FirebaseAuth.getInstance().currentUser == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    val phoneNumber = call.getString("phone", null)?.filter { it.isDigit() } ?: ""
    if (!Pattern.compile("^9\\d{8}$").matcher(phoneNumber).matches()) {
      call.reject("Ingresa un celular peruano válido.", "INVALID_PHONE", null as Exception?, null)
      return
    }
    // The flag is shared with the callback object.
    val settled = Ref.BooleanRef()
    val callbacks = PhoneVerificationCallback(this, settled, call)
    val options =
        PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
            .setPhoneNumber("+51$phoneNumber")
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(callbacks)
    // The resend token is used only when resend is asked and a token exists.
    if (call.getBoolean("resend", null) == true && pendingPhoneResendingToken != null) {
      options.setForceResendingToken(pendingPhoneResendingToken!!)
    }
    PhoneAuthProvider.verifyPhoneNumber(options.build())
  }

  @PluginMethod
  fun verifyPassengerIdentity(call: PluginCall) {
    // Sends a DNI with 8 digits and a first surname of 2 to 60 characters.
    val documentNumber = call.getString("documentNumber", null)?.filter { it.isDigit() } ?: ""
    val firstSurname = call.getString("firstSurname", null)?.trim().orEmpty()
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
    // Saves assistance and marketing consents; missing flags count as false.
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
      .addOnSuccessListener { result -> updateCommunicationPreferencesSucceeded(call, result) }
      .addOnFailureListener { error -> updateCommunicationPreferencesFailed(this, call, error) }
  }

  @PluginMethod
  fun updatePassengerProfile(call: PluginCall) {
    // Updates name, contact and optional photo path.
    if (!requireFirebase(call)) return
    if (FirebaseAuth.getInstance().currentUser == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    val displayName = call.getString("displayName", null)?.trim().orEmpty()
    val emergencyContact = call.getString("emergencyContact", null)?.trim().orEmpty()
    // The contact may be up to 120 characters here, while registration allows 80.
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
    call.getString("profilePhotoPath", null)?.trim()?.takeIf { it.isNotBlank() }?.let {
      payload["profilePhotoPath"] = it
    }
    FirebaseFunctions.getInstance()
      .getHttpsCallable("updateMyProfile")
      .call(payload)
      .addOnSuccessListener { result -> updatePassengerProfileSucceeded(call, result) }
      .addOnFailureListener { error -> updatePassengerProfileFailed(this, call, error) }
  }

  // ── Mensajería ────────────────────────────────────────────────────────

  /**
   * Escucha los últimos 80 mensajes de `rides/{rideId}/messages`.
   */
  @PluginMethod
  fun startRideMessageListener(call: PluginCall) {
    // Replaces any current ride message listener.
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
    // Resolves once the listener is attached.
    call.resolveFlag("listening", true)
  }

  @PluginMethod
  fun stopRideMessageListener(call: PluginCall) {
    // Safe when no listener exists.
    stopRideMessagesListener()
    call.resolveFlag("listening", false)
  }

  @PluginMethod
  fun startSupportMessageListener(call: PluginCall) {
    // Replaces the support message listener for one ticket.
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
    stopSupportMessagesListener()
    // The first 100 messages, oldest first.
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
    // Safe when no listener exists.
    stopSupportMessagesListener()
    call.resolveFlag("listening", false)
  }

  @PluginMethod
  fun startSupportTicketListener(call: PluginCall) {
    // Only tickets created by this user, at most 20 documents.
    if (!requireFirebase(call)) return
    val user = FirebaseAuth.getInstance().currentUser
    if (user == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    stopSupportTicketsListener()
    // Solo los tickets creados por el usuario de la sesión.
    supportTicketsRegistration =
        FirebaseFirestore.getInstance()
            .collection("supportTickets")
            .whereEqualTo("createdByUid", user.uid)
            .limit(20)
            .addSnapshotListener { snapshot, error ->
              // Delivery goes through the shared main-thread handler, so stopping the active-ride
              // listener also drops ticket updates that have not yet been delivered.
              rideStreamHandler.post {
                onSupportTicketsSnapshot(this, snapshot, error)
              }
            }
    call.resolveFlag("listening", true)
  }

  @PluginMethod
  fun stopSupportTicketListener(call: PluginCall) {
    // Safe when no listener exists.
    stopSupportTicketsListener()
    call.resolveFlag("listening", false)
  }

  // ── Viaje activo ──────────────────────────────────────────────────────

  @PluginMethod
  fun stopActiveRideListener(call: PluginCall) {
    // JS-facing wrapper of the private stop.
    stopActiveRideListener()
    call.resolveFlag("listening", false)
  }

  @PluginMethod
  fun stopPassengerTripLocation(call: PluginCall) {
    // Stops the trip service and resolves running false.
    TripNotifications.stopTrackingService(context)
    val result = JSObject()
    result.put("running", false)
    call.resolve(result)
  }

  @PluginMethod
  fun updatePassengerWaitingLocation(call: PluginCall) {
    // Sends the passenger's waiting position with capture timings.
    if (!requireFirebase(call)) return
    if (FirebaseAuth.getInstance().currentUser == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    val rideId = call.getString("rideId", null)?.trim().orEmpty()
    val location = call.getObject("location", null)
    val point = callablePoint(location)?.toMutableMap()
    val capturedAtMs = call.getDouble("capturedAtMs", null)
    // capturedAtMs is required and must be finite.
    if (rideId.isBlank() || point == null || capturedAtMs == null || !capturedAtMs.isFinite()) {
      call.reject("La ubicación no es válida.", "INVALID_PASSENGER_LOCATION", null as Exception?, null)
      return
    }
    // Accuracy is added again here without the 5000 m cap; an accuracy of 7000 is sent even though
    // callablePoint dropped it.
    location?.optDouble("accuracy", Double.NaN)?.takeIf { it.isFinite() && it >= 0 }?.let { point["accuracy"] = it }
    val payload =
      mutableMapOf<String, Any?>(
        "rideId" to rideId,
        "location" to point,
        "capturedAtMs" to capturedAtMs,
      )
    putCaptureClock(payload, call.getDouble("ageMs", null), call.getDouble("deviceNowMs", null))
    withOperationalDevicePayload(call, payload) { devicePayload ->
      updatePassengerWaitingLocationPrepared(call, this, devicePayload)
    }
  }

  // ── Seguridad ─────────────────────────────────────────────────────────

  @PluginMethod
  fun triggerSos(call: PluginCall) {
    // Triggers SOS; a missing or invalid location still sends the request without one.
    val location = call.getObject("location", null)
    val callablePayload =
      callablePoint(location)?.toMutableMap()?.apply {
        location?.optDouble("accuracy", Double.NaN)?.takeIf { it.isFinite() && it >= 0 }?.let { put("accuracy", it) }
        location?.optDouble("capturedAtMs", Double.NaN)?.takeIf { it.isFinite() && it > 0 }?.let { put("capturedAtMs", it.toLong()) }
      }
    // The location map is sent only when valid.
    invokeSimpleRideCallable(call, "triggerSos", callablePayload?.let { mapOf("location" to it) }.orEmpty())
  }

  @PluginMethod
  fun submitRideRating(call: PluginCall) {
    // Submits a rating with device fields.
    if (!requireFirebase(call)) return
    if (FirebaseAuth.getInstance().currentUser == null) {
      call.reject("Debes iniciar sesión.", "UNAUTHENTICATED", null as Exception?, null)
      return
    }
    val rideId = call.getString("rideId", null)?.trim().orEmpty()
    // A missing rating becomes 0 and is rejected.
    val rating = call.getInt("rating", null) ?: 0
    val comment = call.getString("comment", null)?.trim().orEmpty()
    val tagArray = call.getArray("tags", null)
    val tags = ArrayList<String>()
    if (tagArray != null) {
      for (index in 0 until tagArray.length()) {
        // Blank tags are dropped.
        val tag = tagArray.optString(index).trim().takeIf { it.isNotBlank() }
        if (tag != null) tags.add(tag)
      }
    }
    if (rideId.isBlank() || rating !in 1..5 || comment.length > 300) {
      call.reject("La calificación no es válida.", "INVALID_RIDE_RATING", null as Exception?, null)
      return
    }
    withOperationalDevicePayload(
      call,
      mutableMapOf<String, Any?>(
        "rideId" to rideId,
        "rating" to rating,
        "comment" to comment,
        "tags" to tags,
      ),
    ) { payload ->
      onRideRatingPrepared(call, this, payload)
    }
  }

  @PluginMethod
  fun submitRideSafetyReport(call: PluginCall) {
    // A safety report needs a known category and 10 to 1000 characters.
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
    if (rideId.isBlank() || category !in allowedCategories || description.length !in 10..1000) {
      call.reject("Completa correctamente el reporte.", "INVALID_SAFETY_REPORT", null as Exception?, null)
      return
    }
    withOperationalDevicePayload(
      call,
      mutableMapOf<String, Any?>(
        "rideId" to rideId,
        "category" to category,
        "description" to description,
      ),
    ) { payload ->
      onSafetyReportPrepared(call, this, payload)
    }
  }

  @PluginMethod
  fun stopRideShare(call: PluginCall) {
    // active false and stopped true are always added.
    invokeSimpleRideCallable(call, "stopRideShare") { stopRideShareResult(it as? Map<String, Any?>).apply { put("active", false); put("stopped", true) } }
  }

  /**
   * Ends the active ride stream and everything tied to it.
   */
  private fun stopActiveRideListener() {
    // Incremented first, so in-flight callbacks see a mismatch.
    rideStreamGeneration += 1
    activeRideRegistration?.remove()
    activeRideRegistration = null
    // The live-location listener, fingerprint and last sample belong to the stopped stream.
    resetActiveRideStream(this)
    // Posted rather than run at once, so anything already queued ahead of it is still delivered.
    // When it runs it clears every pending post on this shared handler, including support-ticket
    // updates, not only ride-stream ones.
    rideStreamHandler.post { rideStreamHandler.removeCallbacksAndMessages(null) }
  }

  @PluginMethod
  fun warmPassengerBooking(call: PluginCall) {
    // Sends warm-up calls only when online and signed in; results are ignored.
    if (DorravexApplication.isOnline(context) && FirebaseAuth.getInstance().currentUser != null) {
      val functions = FirebaseFunctions.getInstance()
      for (name in listOf("autocompletePassengerDestination", "geocodePassengerDestination")) {
        functions.getHttpsCallable(name).call(mapOf("warm" to true))
      }
      // ok true means the warm-up calls were sent.
      call.resolveFlag("ok", true)
      return
    }
    call.resolveFlag("ok", false)
  }

  /**
   * Always false in this build, so the update paths use the direct downloader.
   */
  private fun isPlayDistribution(): Boolean = false

    companion object {
    // Resolves the call with {key: value}.
    @JvmStatic
    fun PluginCall.resolveFlag(key: String, value: Boolean) {
        // Resolves {key: value}.
        resolve(JSObject().put(key, value))
    }

    /**
     * Failure handler for savePassengerTrustedContact.
     */
    @JvmStatic
    fun rejectTrustedContactSave(plugin: DorravexNativePlugin, call: PluginCall, error: Exception) {
        plugin.rejectRemote(call, "No pudimos guardar esta persona.", "TRUSTED_CONTACT_SAVE_FAILED", error)
    }

    /**
     * Failure handler for updateCommunicationPreferences.
     */
    @JvmStatic
    fun updateCommunicationPreferencesFailed(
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

    /**
     * Failure handler for submitRideRating.
     */
    @JvmStatic
    fun onRideRatingFailed(
        self: DorravexNativePlugin,
        call: PluginCall,
        caught: Exception,
    ) {
        self.rejectRemote(call, "No fue posible enviar la calificación.", "RIDE_RATING_FAILED", caught)
    }

    /**
     * Failure handler for submitRideSafetyReport.
     */
    @JvmStatic
    fun onSafetyReportFailed(
        self: DorravexNativePlugin,
        call: PluginCall,
        caught: Exception,
    ) {
        self.rejectRemote(call, "No fue posible enviar el reporte.", "SAFETY_REPORT_FAILED", caught)
    }

    /**
     * Failure handler for updatePassengerProfile.
     */
    @JvmStatic
    fun updatePassengerProfileFailed(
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

    /**
     * The code comes from the Functions error when present, in lower case with hyphens.
     */
    @JvmStatic
    fun updatePassengerWaitingLocationFailed(
        self: DorravexNativePlugin,
        call: PluginCall,
        cause: Exception,
    ) {
        self.rejectRemote(
            call,
            "No fue posible actualizar tu ubicación.",
            (cause as? FirebaseFunctionsException)?.code?.name?.lowercase(Locale.ROOT)?.replace('_', '-')
                ?: "PASSENGER_LOCATION_FAILED",
            cause,
        )
    }

    /**
     * Rejects directly, without rejectRemote details.
     */
    @JvmStatic
    fun rejectPassengerPlaces(call: PluginCall, error: Exception) {
        call.reject("No pudimos cargar tus lugares.", "PASSENGER_PLACES_FAILED", error, null)
    }

    /**
     * Rejects directly, without rejectRemote details.
     */
    @JvmStatic
    fun rejectReleasePolicy(call: PluginCall, error: Exception) {
        call.reject("No pudimos comprobar esta versión.", "RELEASE_POLICY_FAILED", error)
    }

    /**
     * Network and throttling get their own codes; every other error reads as wrong credentials.
     */
    @JvmStatic
    fun rejectEmailSignIn(call: PluginCall, error: Exception) {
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
     * A collision gets its own code; other errors are generic.
     */
    @JvmStatic
    fun rejectPassengerAccountCreation(call: PluginCall, error: Exception) {
        if (error is FirebaseAuthUserCollisionException) call.reject("Este correo ya tiene una cuenta Rutavia. Ingresa con tu contraseña o usa Google.", "ACCOUNT_ALREADY_EXISTS", error, null)
        else call.reject("No fue posible crear la cuenta.", "ACCOUNT_CREATION_FAILED", error, null)
    }

    /**
     * Failure handler for previewPassengerRoute.
     */
    @JvmStatic
    fun rejectRoutePreview(call: PluginCall, error: Exception) {
        call.reject("No pudimos dibujar esta ruta en este momento.", "ROUTE_PREVIEW_FAILED", error, null)
    }

    /**
     * Rejects when push registration fails.
     */
    @JvmStatic
    fun rejectPushRegistration(call: PluginCall, error: Exception) {
        call.reject("No fue posible registrar las notificaciones.", "PUSH_REGISTRATION_UNAVAILABLE", error, null)
    }

    /**
     * Failure handler for getPassengerRideHistory.
     */
    @JvmStatic
    fun rejectPassengerRideHistory(call: PluginCall, error: Exception) {
        call.reject("No fue posible recuperar tus viajes.", "PASSENGER_HISTORY_FAILED", error, null)
    }

    /**
     * Failure handler for the Firebase Auth reset fallback.
     */
    @JvmStatic
    fun rejectAuthPasswordReset(call: PluginCall, error: Exception) {
        call.reject("No fue posible enviar el enlace.", "PASSWORD_RESET_FAILED", error, null)
    }

    /**
     * Resolves ok false with empty units instead of rejecting.
     */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun resolveNearbyUnitsUnavailable(call: PluginCall, error: Exception) {
        call.resolve(JSObject().apply {
            put("ok", false)
            put("radiusM", 0)
            put("checkedAt", System.currentTimeMillis())
            put("units", JSArray())
        })
    }

    /**
     * Failure handler for refreshFirebaseUser.
     */
    @JvmStatic
    fun rejectUserRefresh(call: PluginCall, error: Exception) {
        call.reject("No fue posible actualizar tu cuenta.", "USER_REFRESH_FAILED", error, null)
    }

    /**
     * Failure handler for autocompletePassengerDestination.
     */
    @JvmStatic
    fun rejectDestinationSuggestions(call: PluginCall, error: Exception) {
        call.reject("No fue posible mostrar sugerencias.", "DESTINATION_AUTOCOMPLETE_FAILED", error, null)
    }

    /**
     * UNAUTHENTICATED from the server gets the session-ended message and code.
     */
    @JvmStatic
    fun rejectPassengerAccountState(call: PluginCall, error: Exception) {
        val code = (error as? FirebaseFunctionsException)?.code
        call.reject(
            if (code == FirebaseFunctionsException.Code.UNAUTHENTICATED) "Tu sesión terminó. Ingresa nuevamente."
            else "No pudimos revisar tu cuenta. Inténtalo nuevamente.",
            if (code == FirebaseFunctionsException.Code.UNAUTHENTICATED) "UNAUTHENTICATED"
            else "PASSENGER_ACCOUNT_STATE_UNAVAILABLE",
            error
        )
    }

    /**
     * Failure handler for reportOnboardingEvent.
     */
    @JvmStatic
    fun rejectOnboardingEvent(call: PluginCall, error: Exception) {
        call.reject("No pudimos guardar el avance.", "ONBOARDING_EVENT_FAILED", error, null)
    }

                // Success handler for savePassengerPlace.
                @JvmStatic
                fun resolveSavedPassengerPlace(call: PluginCall, result: HttpsCallableResult) {
                    // ok is copied as-is and defaults to true.
                    val payload = result.getData() as? Map<*, *>
                    val ret = JSObject()
                    ret.put("ok", payload?.get("ok") ?: true)
                    ret.put("placeId", payload?.get("placeId")?.toString() ?: "")
                    ret.put("replaced", payload?.get("replaced") == true)
                    call.resolve(ret)
                }

    @JvmStatic
    fun resolveRoutePreview(call: PluginCall, result: HttpsCallableResult) {
        val map = result.data as? Map<String, Any?>
        val polylineResult = map?.get("encodedPolyline")?.toString() ?: ""
        if (polylineResult.isBlank()) {
            call.reject("No pudimos dibujar esta ruta.", "ROUTE_PREVIEW_EMPTY", null, null)
            return
        }
        val payload = JSObject()
        payload.put("ok", !(map?.get("ok") == false))
        payload.put("encodedPolyline", polylineResult)
        payload.put("distanceKm", (map?.get("distanceKm") as? Number)?.toDouble() ?: 0.0)
        payload.put("durationMin", (map?.get("durationMin") as? Number)?.toInt() ?: 0)
        payload.put("generatedAt", (map?.get("generatedAt") as? Number)?.toLong() ?: 0L)
        call.resolve(payload)
    }

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun resolveLocationSettingsEnabled(call: PluginCall, response: LocationSettingsRequest) {
        val payload = JSObject()
        payload.put("enabled", true)
        payload.put("prompted", false)
        call.resolve(payload)
    }

    /**
     * Copies top-level values; lists become string arrays and nested maps are skipped.
     */
    @JvmStatic
    fun resolveIdentityResult(call: PluginCall, result: HttpsCallableResult) {
        val data = result.data as? Map<*, *> ?: emptyMap<Any?, Any?>()
        val response = JSObject()
        // Lists are returned as arrays of strings; nested maps are left out.
        for ((key, value) in data) {
            if (key !is String) continue
            when (value) {
                is List<*> -> {
                    val array = JSArray()
                    for (item in value) array.put(item?.toString())
                    response.put(key, array)
                }
                is Map<*, *> -> continue
                else -> response.put(key, value)
            }
        }
        call.resolve(response)
    }

    // ── Notificaciones push (pasajero) ────────────────────────────────
    @JvmStatic
    fun resolvePushRegistration(call: PluginCall, installationId: String) {
        // Resolves with the installation id.
        val obj = JSObject()
        obj.put("installationId", installationId)
        call.resolve(obj)
    }

    // ── Contactos de confianza ───────────────────────────────────────────
    @JvmStatic
    fun resolvePassengerTrustedContacts(call: PluginCall, result: HttpsCallableResult) {
        // Non-map contacts are skipped; missing fields become "".
        val response = result.data as? Map<*, *>
        val contacts = (response?.get("contacts") as? List<*>) ?: emptyList<Any?>()
        val payload = JSObject()
        val array = JSArray()
        for (item in contacts) {
            val m = item as? Map<*, *> ?: continue
            val o = JSObject()
            o.put("id", m["id"]?.toString() ?: "")
            o.put("name", m["name"]?.toString() ?: "")
            o.put("phone", m["phone"]?.toString() ?: "")
            m["updatedAt"]?.let { o.put("updatedAt", it.toString()) }
            array.put(o)
        }
        payload.put("contacts", array)
        call.resolve(payload)
    }

    @JvmStatic
    fun onSafetyReportSucceeded(
        response: PluginCall,
        result: HttpsCallableResult,
    ) {
        val payload = result.data as? Map<*, *>
        response.resolve(
            JSObject().apply {
                put("ok", payload == null || payload["ok"] != false)
                put("reportId", payload?.get("reportId")?.toString() ?: "")
            },
        )
    }

    @JvmStatic
    fun onRideRatingSucceeded(
        call: PluginCall,
        result: HttpsCallableResult,
    ) {
        call.resolveFlag("ok", true)
    }

    @JvmStatic
    fun resolveDestinationGeocode(call: PluginCall, result: HttpsCallableResult) {
        val payload = result.data as? Map<*, *>
        val lat = (payload?.get("lat") as? Number)?.toDouble()
        val lng = (payload?.get("lng") as? Number)?.toDouble()
        val resolved = payload?.get("addressText")?.toString().orEmpty()
        if (lat == null || lng == null || resolved.isBlank()) {
            call.reject("No encontramos ese destino.", "DESTINATION_NOT_FOUND")
            return
        }
        call.resolve(JSObject().apply {
            put("lat", lat)
            put("lng", lng)
            put("addressText", resolved)
        })
    }

  @JvmStatic
  fun onPassengerTrustedContactDeleted(call: PluginCall) {
    call.resolveFlag("ok", true)
  }

    @JvmStatic
    fun rejectVerificationAfterCreation(call: PluginCall, error: Exception) {
        call.reject(
            "La cuenta se creó, pero no pudimos enviar la verificación.",
            "EMAIL_VERIFICATION_FAILED",
            error,
            null,
        )
    }

    // Success of both the requestPasswordReset callable and the Firebase Auth fallback.
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun resolvePasswordResetSent(call: PluginCall, result: Any?) {
        // Resolves {ok: true}.
        call.resolve(JSObject().put("ok", true))
    }

    @JvmStatic
    fun resolveNearbyUnitsPreview(call: PluginCall, result: HttpsCallableResult) {
        val payload = result.data as? Map<*, *>
        val units = JSArray()
        (payload?.get("units") as? List<*>)?.forEach { item ->
            val unit = item as? Map<*, *> ?: return@forEach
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
            put("ok", payload?.get("ok") != false)
            put("radiusM", (payload?.get("radiusM") as? Number)?.toInt() ?: 0)
            put("checkedAt", (payload?.get("checkedAt") as? Number)?.toLong() ?: 0L)
            put("units", units)
        })
    }

    @JvmStatic
    fun updatePassengerProfileSucceeded(call: PluginCall, result: HttpsCallableResult) {
        val payload = result.data as? Map<*, *>
        call.resolve(
            JSObject().apply {
                put("ok", payload?.get("ok") ?: true)
                put("mode", payload?.get("mode") ?: "passenger")
            },
        )
    }

                @JvmStatic
                fun resolveRideRequest(call: PluginCall, result: HttpsCallableResult) {
                    val payload = result.getData() as? Map<*, *>
                    val ret = JSObject()
                    ret.put("ok", payload?.get("ok") != false)
                    ret.put("rideId", payload?.get("rideId")?.toString() ?: "")
                    ret.put("fareAmount", (payload?.get("fareAmount") as? Number)?.toDouble() ?: 0.0)
                    ret.put("reused", payload?.get("reused") == true)
                    call.resolve(ret)
                }

                @JvmStatic
                fun resolvePassengerHome(call: PluginCall, result: HttpsCallableResult) {
                    @Suppress("UNCHECKED_CAST")
                    val payload = result.getData() as? Map<Any, Any>
                    @Suppress("UNCHECKED_CAST")
                    val profile = payload?.get("profile") as? Map<Any, Any>
                    if (profile == null) {
                        call.reject(
                            "No se encontro el perfil del pasajero.",
                            "PASSENGER_PROFILE_MISSING",
                            null,
                            null
                        )
                        return
                    }
                    @Suppress("UNCHECKED_CAST")
                    val activeRide = payload?.get("activeRide") as? Map<Any, Any>
                    val ret = JSObject()
                    ret.put("displayName", profile["displayName"] ?: "")
                    ret.put("email", profile["email"] ?: "")
                    ret.put("phone", profile["phone"] ?: "")
                    ret.put("status", profile["status"] ?: "")
                    ret.put("emergencyContact", profile["emergencyContact"] ?: "")
                    ret.put("assistanceConsent", profile["assistanceConsent"] == true)
                    ret.put("marketingConsent", profile["marketingConsent"] == true)
                    profile["profilePhotoUrl"]?.let { ret.put("profilePhotoUrl", it) }
                    activeRide?.get("rideId")?.let { ret.put("activeRideId", it) }
                    activeRide?.get("status")?.let { ret.put("rideStatus", it) }
                        // An announcement is included only with an id and a title; texts are
                        // capped at 80, 80 and 220 characters, and tone is warn or info.
                        val announcementMap = payload?.get("announcement") as? Map<*, *>
                        if (announcementMap != null) {
                            val id = (announcementMap["id"] ?: "").toString()
                            val title = (announcementMap["title"] ?: "").toString()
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
                }

    @JvmStatic
    fun resolveSupportTicket(call: PluginCall, result: HttpsCallableResult) {
        val data = result.data as? Map<*, *>
        call.resolve(JSObject().apply {
            put("ok", data?.get("ok") != false)
            put("ticketId", data?.get("ticketId")?.toString().orEmpty())
            put("reused", data?.get("reused") == true)
        })
    }

    // Converts the callable's "suggestions" entries into the plugin response; missing texts become empty strings.
    @JvmStatic
    fun resolveDestinationSuggestions(call: PluginCall, result: HttpsCallableResult) {
        // Non-map suggestions are skipped.
        val data = result.data as? Map<*, *>
        val suggestions = data?.get("suggestions") as? List<*> ?: emptyList<Any?>()
        val response = JSObject()
        val items: JSONArray = JSArray()
        for (item in suggestions) {
            val suggestion = item as? Map<*, *> ?: continue
            val entry = JSObject()
            entry.put("placeId", suggestion["placeId"]?.toString() ?: "")
            entry.put("addressText", suggestion["addressText"]?.toString() ?: "")
            entry.put("primaryText", suggestion["primaryText"]?.toString() ?: "")
            entry.put("secondaryText", suggestion["secondaryText"]?.toString() ?: "")
            items.put(entry)
        }
        response.put("suggestions", items)
        call.resolve(response)
    }

    @JvmStatic
    fun resolvePassengerAccountState(call: PluginCall, result: HttpsCallableResult) {
        val account = result.data as? Map<*, *>
        if (account == null) {
            call.reject("No pudimos revisar tu cuenta. Inténtalo nuevamente.", "PASSENGER_ACCOUNT_STATE_INVALID")
            return
        }
        call.resolve(JSObject().apply {
            put("exists", account["exists"] == true)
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
            account["statusUpdatedAtMillis"]?.let { put("statusUpdatedAtMillis", it) }
        })
    }

    @JvmStatic
    fun resolvePhoneRegistrationAvailability(call: PluginCall, result: HttpsCallableResult) {
        val data = result.data as? Map<*, *>
        call.resolve(JSObject().apply {
            put("ok", data?.get("ok") ?: true)
            put("status", data?.get("status")?.toString() ?: "")
            put("available", data?.get("available") == true)
            put("signInWith", data?.get("signInWith")?.toString() ?: "")
        })
    }

    @JvmStatic
    fun updatePassengerWaitingLocationSucceeded(
        call: PluginCall,
        result: HttpsCallableResult,
    ) {
        val payload = result.data as? Map<*, *>
        call.resolve(
            JSObject().apply {
                put("ok", payload == null || payload["ok"] != false)
                put("accepted", payload == null || payload["accepted"] != false)
            },
        )
    }

    @JvmStatic
    fun resolveReferralSummary(call: PluginCall, result: HttpsCallableResult) {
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
            put("passengerRewardCents", (campaign?.get("passengerRewardCents") as? Number)?.toInt() ?: 0)
            put("campaignEndsAt", (campaign?.get("endsAt") as? Number)?.toLong() ?: 0L)
            put("passengerWindowDays", (campaign?.get("passengerQualificationWindowDays") as? Number)?.toInt() ?: 0)
            put("shareMessage", campaign?.get("passengerShareMessage")?.toString().orEmpty())
            put("referrals", referrals)
        })
    }

    @JvmStatic
    fun resolveTrustedContactSaved(call: PluginCall, result: HttpsCallableResult) {
        val map = result.data as? Map<*, *>
        val payload = JSObject()
        payload.put("ok", map?.get("ok") ?: true)
        payload.put("contactId", map?.get("contactId")?.toString() ?: "")
        payload.put("replaced", if (map != null) map["replaced"] == true else false)
        call.resolve(payload)
    }

    @JvmStatic
    fun resolveEarlyCompletion(call: PluginCall, rideId: String, result: HttpsCallableResult) {
        val data = result.data as? Map<*, *>
        call.resolve(JSObject().apply {
            put("ok", data?.get("ok") != false)
            put("rideId", data?.get("rideId")?.toString() ?: rideId)
            put("status", data?.get("status")?.toString() ?: "completed")
            (data?.get("completedEarly") as? Boolean)?.let { put("completedEarly", it) }
            (data?.get("completionClassification")?.toString())
                ?.takeIf { it.isNotBlank() && it != "null" }
                ?.let { put("completionClassification", it) }
        })
    }

    @JvmStatic
    fun resolveDestinationChangeQuote(call: PluginCall, backendRideId: String, result: HttpsCallableResult) {
        val map = result.data as? Map<String, Any?>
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

    // Shared by destination and pickup changes.
    @JvmStatic
    fun resolveRideChange(call: PluginCall, rideId: String, result: HttpsCallableResult) {
        // fareAmount defaults to 0.0.
        val data = result.data as? Map<*, *>
        call.resolve(JSObject().apply {
            put("ok", data?.get("ok") != false)
            put("rideId", data?.get("rideId")?.toString() ?: rideId)
            put("fareAmount", (data?.get("fareAmount") as? Number)?.toDouble() ?: 0.0)
        })
    }

  @JvmStatic
  fun resolveRideFunction(call: PluginCall, rideId: String, response: HttpsCallableResult) {
    val data: Map<String, Any?>? = response.data as? Map<String, Any?>
    val result = JSObject().also {
      it.put("ok", data?.get("ok")?.let { it != false } ?: true)
      val resultRideId: Any? = data?.get("rideId") ?: rideId
      it.put("rideId", resultRideId)
      data?.get("status")?.let { status -> it.put("status", status) }
    }
    call.resolve(result)
  }

    @JvmStatic
    fun resolvePickupChangeQuote(call: PluginCall, backendRideId: String, result: HttpsCallableResult) {
        val map = result.data as? Map<String, Any?>
        val payload = JSObject()
        payload.put("ok", !(map?.get("ok") == false))
        payload.put("rideId", map?.get("rideId")?.toString() ?: backendRideId)
        payload.put("currentFareAmount", (map?.get("currentFareAmount") as? Number)?.toDouble() ?: 0.0)
        payload.put("fareAmount", (map?.get("fareAmount") as? Number)?.toDouble() ?: 0.0)
        payload.put("distanceFromCurrentPickupM", (map?.get("distanceFromCurrentPickupM") as? Number)?.toDouble() ?: 0.0)
        call.resolve(payload)
    }

  @JvmStatic
  fun resolveSupportAction(call: PluginCall, ticketId: String, response: HttpsCallableResult) {
    val data: Map<String, Any?>? = response.data as? Map<String, Any?>
    val result = JSObject().also {
      it.put("ok", data?.get("ok")?.let { data -> data != false } ?: true)
      it.put("ticketId", ticketId)
    }
    call.resolve(result)
  }

    @JvmStatic
    fun resolvePassengerAvailability(call: PluginCall, serviceType: String, result: HttpsCallableResult) {
        val data = result.data as? Map<*, *>
        call.resolve(JSObject().apply {
            put("ok", data?.get("ok") != false)
            put("serviceType", data?.get("serviceType")?.toString() ?: serviceType)
            put("available", data?.get("available") == true)
            put("nearbyCount", (data?.get("nearbyCount") as? Number)?.toInt() ?: 0)
            put("radiusM", (data?.get("radiusM") as? Number)?.toInt() ?: 0)
            put("checkedAt", (data?.get("checkedAt") as? Number)?.toLong() ?: 0L)
        })
    }

    @JvmStatic
    fun onEmailSignInSuccess(plugin: DorravexNativePlugin, call: PluginCall, email: String, result: AuthResult) {
        plugin.linkPendingGoogleCredentialOrFinish(call, result.user, email)
    }

    @JvmStatic
    fun onRideRatingPrepared(
        call: PluginCall,
        plugin: DorravexNativePlugin,
        protectedPayload: Map<String, Any?>,
    ) {
        FirebaseFunctions.getInstance().getHttpsCallable("submitRideRating").call(
            protectedPayload,
        )
            .addOnSuccessListener { result -> onRideRatingSucceeded(call, result) }
            .addOnFailureListener { failure -> onRideRatingFailed(plugin, call, failure) }
    }

    @JvmStatic
    fun updatePassengerWaitingLocationPrepared(
        call: PluginCall,
        plugin: DorravexNativePlugin,
        protectedPayload: Map<String, Any?>,
    ) {
        FirebaseFunctions.getInstance().getHttpsCallable("updatePassengerWaitingLocation").call(
            protectedPayload,
        )
            .addOnSuccessListener { result -> updatePassengerWaitingLocationSucceeded(call, result) }
            .addOnFailureListener { error -> updatePassengerWaitingLocationFailed(plugin, call, error) }
    }

    @JvmStatic
    fun onSafetyReportPrepared(
        call: PluginCall,
        plugin: DorravexNativePlugin,
        protectedPayload: Map<String, Any?>,
    ) {
        FirebaseFunctions.getInstance().getHttpsCallable("submitRideSafetyReport").call(
            protectedPayload,
        )
            .addOnSuccessListener { result -> onSafetyReportSucceeded(call, result) }
            .addOnFailureListener { failure -> onSafetyReportFailed(plugin, call, failure) }
    }

  @Suppress("UNUSED_PARAMETER")
  @JvmStatic
  fun resolvePhoneLinked(call: PluginCall, autoVerified: Boolean, task: Task<*>) {
    val result = JSObject().also {
      it.put("verified", true)
      it.put("autoVerified", autoVerified)
    }
    call.resolve(result)
  }

    @JvmStatic
    fun onActiveRideSnapshot(generation: Int, plugin: DorravexNativePlugin, user: FirebaseUser, snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        // Snapshots from a stopped stream are ignored.
        if (generation != (plugin).rideStreamGeneration) return
        // Errors stop live tracking and report the Firestore code.
        if (error != null) {
            plugin.stopLiveLocationListener()
            val payload = JSObject()
            payload.put("error", error.localizedMessage ?: "No se pudo recuperar el viaje.")
            payload.put("code", error.code.name.lowercase(Locale.ROOT).replace('_', '-'))
            plugin.notifyListeners("activeRideChanged", payload, true)
            return
        }
        // A missing ride stops live tracking.
        if (snapshot == null || !snapshot.exists()) {
            plugin.stopLiveLocationListener()
            val payload = JSObject()
            payload.put("error", "El viaje ya no está disponible.")
            payload.put("code", "not-found")
            plugin.notifyListeners("activeRideChanged", payload, true)
            return
        }
        // A ride owned by another passenger removes the listener itself.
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
        // Live tracking follows the status before the fingerprint is compared.
        plugin.syncLiveLocationListener(rideId, status, generation)
        val activeRideId = snapshot.id
        // Live points are excluded, so the fingerprint ignores position changes.
        val ride = plugin.documentToActiveRide(activeRideId, map, false)
        val fingerprint = ride.toString()
        val sample = DriverSampleUtils.parseSample(plugin::timestampMillis, map["driverLiveLocation"])
        // A changed ride emits the full event and updates the sample baseline without a separate
        // position event. Example: if only driverLiveLocation moved, the fingerprint matches and
        // the else branch emits the sample instead.
        if (fingerprint != plugin.rideStreamFingerprint) {
            plugin.rideStreamFingerprint = fingerprint
            // Live points are added after fingerprinting.
            plugin.ridePoint(map["passengerLiveLocation"])?.let { ride.put("passengerLiveLocation", it) }
            plugin.ridePoint(map["driverLiveLocation"])?.let { ride.put("driverLiveLocation", it) }
            val elapsedRealtime = SystemClock.elapsedRealtime()
            if (sample != null && DriverSampleUtils.isNewerThan(sample, plugin.rideStreamLastSample, elapsedRealtime)) {
                plugin.rideStreamLastSample = sample.withReceivedAt(elapsedRealtime)
            }
            val event = JSObject()
            event.put("ride", ride)
            plugin.notifyListeners("activeRideChanged", event, false)
        } else if (sample != null && DriverSampleUtils.ACTIVE_STATUSES.contains(status)) {
            val sampleRideId = snapshot.id
            plugin.emitDriverSample(sampleRideId, sample, "ride")
        }
    }

    @JvmStatic
    fun onLiveLocationSnapshot(generation: Int, plugin: DorravexNativePlugin, rideId: String, snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        // Callbacks from a stopped stream or another ride are ignored.
        if (generation != plugin.rideStreamGeneration || plugin.liveLocationRideId != rideId) return
        if (error != null) {
            plugin.liveLocationRegistration?.remove()
            plugin.liveLocationRegistration = null
            // On error the listener is dropped and a retry is scheduled.
            plugin.scheduleLiveLocationRetry(rideId, generation)
            return
        }
        // Any snapshot without an error resets the backoff.
        plugin.liveLocationRetryAttempt = 0
        // A missing document emits nothing.
        val data = snapshot?.takeIf { it.exists() }?.data ?: return
        val sample = DriverSampleUtils.parseSample(plugin::timestampMillis, data) ?: return
        plugin.emitDriverSample(rideId, sample, "live")
    }

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun onPassengerPhotoUploaded(stream: InputStream, onComplete: (() -> Unit)?, call: PluginCall, path: String, contentType: String, snapshot: UploadTask.TaskSnapshot) {
        stream.close()
        onComplete?.invoke()
        call.resolve(JSObject().apply {
            put("path", path)
            put("contentType", contentType)
        })
    }

    @JvmStatic
    fun onRideMessagesSnapshot(plugin: DorravexNativePlugin, user: FirebaseUser, snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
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
            // mine is true when this user sent the message.
            message.put("mine", senderUid == user.uid)
            document.getString("quickCode")?.takeIf(String::isNotBlank)?.let { message.put("quickCode", it) }
            // The translation is only surfaced to the message's recipient.
            val translation = document.get("translation") as? Map<*, *>
            val translatedText = translation?.get("text") as? String ?: ""
            if (translatedText.isNotBlank() && document.getString("recipientUid") == user.uid) {
                message.put("translatedText", translatedText)
                message.put("translatedLang", translation?.get("lang") as? String ?: "")
            }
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

    @JvmStatic
    fun onSupportMessagesSnapshot(plugin: DorravexNativePlugin, user: FirebaseUser, snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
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
        plugin.notifyListeners("supportMessagesChanged", event, true)
    }

    // ── GPS preciso ──────────────────────────────────────────────────────
    @JvmStatic
    fun resolvePrecisePosition(call: PluginCall, approximate: Boolean, fix: LocationFix?) {
        if (fix == null) {
            call.reject("No logramos ubicarte. Sal a un lugar abierto.", "LOCATION_UNAVAILABLE", null, null)
        } else {
            val obj = JSObject()
            obj.put("lat", fix.latitude)
            obj.put("lng", fix.longitude)
            obj.put("accuracy", fix.accuracyMeters)
            obj.put("capturedAtMs", fix.capturedAtMs)
            // approximate is added only when true.
            if (approximate) obj.put("approximate", true)
            call.resolve(obj)
        }
    }

    @JvmStatic
    fun onEmailVerificationCallableFailed(onError: (Exception) -> Unit, user: FirebaseUser, onSent: () -> Unit, error: Exception) {
        val code = (error as? FirebaseFunctionsException)?.code
        if (code == FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED) {
            onError(error)
            return
        }
        // Falls back to the verification email sent by Firebase Auth.
        user.sendEmailVerification()
            .addOnSuccessListener { onSent() }
            .addOnFailureListener { onError(it) }
    }

    @JvmStatic
    fun handlePasswordResetFailure(plugin: DorravexNativePlugin, call: PluginCall, fallback: () -> Any?, error: Exception) {
        val code = (error as? FirebaseFunctionsException)?.code
        if (code != FirebaseFunctionsException.Code.INVALID_ARGUMENT && code != FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED) {
            fallback()
            return
        }
        plugin.rejectRemote(call, "No fue posible enviar el enlace.", "PASSWORD_RESET_FAILED", error)
    }

    @JvmStatic
    fun onPassengerPhotoUploadFailed(stream: InputStream, onComplete: (() -> Unit)?, call: PluginCall, failure: Exception) {
        stream.close()
        onComplete?.invoke()
        call.reject("No fue posible subir la foto.", "PHOTO_UPLOAD_FAILED", failure, null)
    }

  // Si la llamada remota falla, borra el usuario desde el cliente y termina igual.
  @JvmStatic
  fun deleteUnverifiedUser(user: FirebaseUser, onDone: () -> Unit) {
    // onDone runs whatever the delete outcome.
    user.delete().addOnCompleteListener { onDone() }
  }

    @JvmStatic
    fun sendAuthPasswordReset(email: String, call: PluginCall): Task<Void> {
        return FirebaseAuth.getInstance().sendPasswordResetEmail(email)
            .addOnSuccessListener { resolvePasswordResetSent(call, it) }
            .addOnFailureListener { rejectAuthPasswordReset(call, it) }
    }
    }
}
