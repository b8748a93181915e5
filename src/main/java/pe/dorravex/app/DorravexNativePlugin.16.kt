package pe.dorravex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import callable.callWithPayload
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.functions
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import language.AppLanguage
import app.passenger.support.PushTokenRegistrar
import app.passenger.support.TripTrackingConfig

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
  private var activeRideRegistration: ListenerRegistration? = null

  @JvmField var pendingGoogleCredential: q4.c_2? = null

  @JvmField var pendingGoogleEmail: String? = null

  @Volatile private var rideStreamGeneration = 0

  @PluginMethod
  fun savePassengerTrustedContact(call: PluginCall) {
    if (!requireFirebase(call)) return
    val payload =
      mutableMapOf(
        Pair("name", call.getString("name", null)),
        Pair("phone", call.getString("phone", null)),
      )
    // A blank or missing contactId is left out of the payload; name and phone are sent even when
    // null.
    call.getString("contactId", null)?.takeIf { it.isBlank().not() }?.also { payload.put("contactId", it) }
    callWithPayload(Firebase.functions.getHttpsCallable("savePassengerTrustedContact"), payload)
      .addOnSuccessListener { call.resolve() }
      .addOnFailureListener { error ->
        call.reject(
          "No se pudo guardar la persona de confianza.",
          error,
        )
      }
  }

  @PluginMethod
  fun sendPasswordReset(call: PluginCall) {
    if (!requireFirebase(call)) return
    val email = call.getString("email", null)?.trim().orEmpty()
    // Only the presence of "@" is checked; any other format is sent on as typed.
    if (email.isBlank() || email.contains("@", false).not()) {
      call.reject("Indica un correo válido.", "INVALID_EMAIL")
      return
    }
    callWithPayload(
      Firebase.functions.getHttpsCallable("requestPasswordReset"),
      mapOf(Pair("email", email)),
    ).addOnSuccessListener { call.resolve() }
      .addOnFailureListener { error -> call.reject("No se pudo enviar el correo.", error) }
  }

  @PluginMethod
  fun sendRideMessage(call: PluginCall) {
    val text = call.getString("text", null)?.trim().orEmpty()
    // The 1 to 300 limit applies to the trimmed text.
    if (text.isBlank() || text.length > 300) {
      call.reject("El mensaje debe tener entre 1 y 300 caracteres.", "INVALID_RIDE_MESSAGE")
      return
    }
    val clientMessageId =
      call.getString("clientMessageId", null)
        ?.trim()
        ?.takeIf(CLIENT_MESSAGE_ID::matches)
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
    // Prefs are written and push re-registered only when the stored language actually changes.
    if (prefs.getString("lang", null) != lang) {
      prefs.edit().putString("lang", lang).apply()
      // Si el dispositivo ya tiene una instalación registrada, vuelve a
      // registrarlo para push.
      if (PushTokenRegistrar.getInstallationId(context) != null) {
        PushTokenRegistrar.registerForPush(context)
      }
    }
    // Idioma de los correos y mensajes que envía Firebase Auth.
    if (DorravexApplication.isFirebaseReady(context)) {
      FirebaseAuth.getInstance().setLanguageCode(lang)
    }
    call.resolve(JSObject().apply { put("lang", lang) })
  }

  @PluginMethod
  fun shareText(call: PluginCall) {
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
    // Every non-digit is stripped, e.g. "+51 987-654-321" becomes "51987654321"; if nothing is
    // left, the generic share sheet is used instead of a wa.me link.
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
          // URLEncoder uses form encoding, so spaces become "+".
          val encoded = URLEncoder.encode(message, "UTF-8")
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
      // Any failure to open the first intent falls back to a plain text chooser; the call is
      // rejected only if that also fails.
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
    if (!requireFirebase(call)) return
    val email = call.getString("email", null)?.trim().orEmpty()
    // The password is not trimmed, so surrounding spaces count, but an all-blank password is
    // rejected.
    val password = call.getString("password", null).orEmpty()
    if (email.isBlank() || password.isBlank()) {
      call.reject("Correo y contraseña son obligatorios.", "INVALID_CREDENTIAL_INPUT")
      return
    }

    FirebaseAuth
      .getInstance()
      .signInWithEmailAndPassword(email, password)
      .addOnSuccessListener { result ->
        onFirebaseSignedIn(call, result.user?.email ?: email)
      }.addOnFailureListener { error ->
        call.reject(error.localizedMessage ?: "No se pudo iniciar sesión.", error)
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

    val option = y3.a_2(webClientId)
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
    val credentialCallback =
      object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        override fun onResult(result: GetCredentialResponse) {
          handleGoogleCredential(call, result)
        }

        override fun onError(e: GetCredentialException) {
          call.reject(e.message, e)
        }
      }

    // The result callback runs on the main executor.
    CredentialManager.create(context).getCredentialAsync(
      activity,
      request,
      CancellationSignal(),
      ContextCompat.getMainExecutor(context),
      credentialCallback,
    )
  }

  @PluginMethod
  fun signOut(call: PluginCall) {
    if (!requireFirebase(call)) return
    // Olvida cualquier credencial pendiente del flujo de Google Sign-In.
    pendingGoogleCredential = null
    pendingGoogleEmail = null
    PassengerTripLocationService.stopTracking(context)
    // Detiene las escuchas en vivo antes de cerrar la sesión.
    stopActiveRideListener()
    stopRideMessagesListener()
    stopSupportTicketsListener()
    stopSupportMessagesListener()
    val installationId = PushTokenRegistrar.getInstallationId(context)
    // Unregistering is a callable that needs the signed-in user, so it must be started before
    // FirebaseAuth.signOut; the installation id is cleared only when that call succeeds.
    val unregisterTask: Task<*> =
      if (installationId == null) {
        // Without an installation id or a current user there is nothing to unregister, so an
        // already-finished task stands in and sign-out goes ahead at once.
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
      FirebaseAuth.getInstance().signOut()
      call.resolve()
    }
  }

  @PluginMethod
  fun startActiveRideListener(call: PluginCall) {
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
    // Stopping first means the earlier registration is released before the field is overwritten
    // below.
    stopActiveRideListener()
    // Generación vigente de la escucha, para distinguirla de las anteriores.
    val generation = rideStreamGeneration
    // The user captured above is passed to the handler, not re-read on each snapshot.
    activeRideRegistration =
      FirebaseFirestore
        .getInstance()
        .collection("rides")
        .document(rideId)
        .addSnapshotListener { snapshot, error ->
          handleActiveRideSnapshot(generation, user, snapshot, error)
        }
    call.resolve(JSObject().apply { put("listening", true) })
  }

  @PluginMethod
  fun startPassengerTripLocation(call: PluginCall) {
    val rideId = call.getString("rideId", null)?.trim().orEmpty()
    val status = call.getString("status", null)?.trim().orEmpty()
    // An invalid ride id or inactive status stops any running tracking and resolves with running
    // false instead of rejecting.
    if (rideId.isBlank() || !TripTrackingConfig.isActiveStatus(status)) {
      PassengerTripLocationService.stopTracking(context)
      call.resolve(JSObject().apply { put("running", false) })
      return
    }
    val running = PassengerTripLocationService.startTracking(context, rideId, status)
    call.resolve(JSObject().apply { put("running", running) })
  }
}
