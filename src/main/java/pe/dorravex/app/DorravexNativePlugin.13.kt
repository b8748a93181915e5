package pe.dorravex.app

import android.Manifest
import android.content.Context

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.functions.functions

import org.json.JSONArray
import org.json.JSONObject

import platform.Checks

import app.passenger.support.UpdateDownloader

/**
 * Puente explícito entre WebView y servicios nativos.
 */
@CapacitorPlugin(
    name = "DorravexNative",
    permissions = [
        Permission(alias = "location", strings = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION]),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])
    ]
)
class DorravexNativePlugin : Plugin() {
    /**
     * Only sensitiveUrl is extracted. A result that is not a map yields a null URL.
     */
    @PluginMethod
    fun createRideShareLink(call: PluginCall) = invokeSimpleRideCallable(call, "createRideShareLink", mapOf("baseUrl" to "https://app.example")) { result ->
        JSONObject(mapOf("sensitiveUrl" to (result as? Map<*, *>)?.get("sensitiveUrl")))
    }

    @PluginMethod
    fun createSupportTicket(call: PluginCall) {
        if (!requireFirebase(call)) return
        // The session is checked locally so a signed-out user gets UNAUTHENTICATED without a
        // network round trip.
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
            return
        }
        val category = call.getString("category")?.trim().orEmpty()
        val message = call.getString("message")?.trim().orEmpty()
        // The category must match one of these values exactly, case included, after trimming.
        val validCategories = setOf("registro", "cobro", "ubicacion", "objeto_olvidado", "incidencia", "seguridad")
        if (category !in validCategories) {
            call.reject("La categoría no es válida.", "INVALID_SUPPORT_CATEGORY")
            return
        }
        // The length is checked after trimming, inclusive at both ends. For example, "  hola  "
        // trims to 4 characters and is rejected, and 1001 characters are rejected with the same
        // message.
        if (message.length !in 10..1000) {
            call.reject("Describe tu consulta con al menos 10 caracteres.", "INVALID_SUPPORT_MESSAGE")
            return
        }
        val payload = mutableMapOf<String, Any?>("category" to category, "message" to message)
        if (category == "registro") payload["flow"] = "passenger"
        // A blank ride id is left out of the payload instead of being sent as an empty string.
        val relatedRideId = call.getString("relatedRideId")?.trim()?.takeIf { it.isNotBlank() }
        if (relatedRideId != null) payload["relatedRideId"] = relatedRideId
        Firebase.functions.getHttpsCallable("createTicket").call(payload).addOnSuccessListener { result ->
            val data = result.data as? Map<*, *> ?: emptyMap<String, Any?>()
            // Only the status is forwarded. A result that is not a map resolves with a null
            // status.
            call.resolve(JSObject().put("status", data["status"]))
        }.addOnFailureListener { error -> error.rejectFirebase(call) }
    }

    @PluginMethod
    fun deleteMyAccount(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
            return
        }
        // getBoolean yields null when the key is absent, so only an explicit true passes. Missing,
        // false or non-boolean values are all rejected.
        if (call.getBoolean("confirmed") != true) {
            call.reject("Confirma que deseas eliminar tu cuenta.", "ACCOUNT_DELETE_NOT_CONFIRMED")
            return
        }
        // Any scope other than the exact string "role" becomes "account", including null. The
        // scope key is sent only for role deletion; a full account deletion sends just the
        // confirmation.
        val scope = if (call.getString("scope") == "role") "role" else "account"
        Firebase.functions.getHttpsCallable("deleteMyAccount").call(if (scope == "role") mapOf("confirmed" to true, "scope" to "role") else mapOf("confirmed" to true)).addOnSuccessListener { result ->
            call.resolve(result.data as? JSObject ?: JSObject())
        }.addOnFailureListener { error -> error.rejectFirebase(call) }
    }

    @PluginMethod
    fun deletePassengerPlace(call: PluginCall) {
        if (!requireFirebase(call)) return
        Firebase.functions.getHttpsCallable("deletePassengerPlace")
            .call(mapOf("placeId" to call.getString("placeId")))
            .addOnSuccessListener { result -> call.resolve(result.data as? JSObject ?: JSObject()) }
            .addOnFailureListener { error -> error.rejectFirebase(call) }
    }

    @PluginMethod
    fun deletePassengerTrustedContact(call: PluginCall) {
        if (!requireFirebase(call)) return
        Firebase.functions.getHttpsCallable("deletePassengerTrustedContact")
            .call(mapOf("contactId" to call.getString("contactId")))
            .addOnSuccessListener { result -> call.resolve(result.data as? JSObject ?: JSObject()) }
            .addOnFailureListener { error -> error.rejectFirebase(call) }
    }

    @PluginMethod
    fun discardUnverifiedAccount(call: PluginCall) {
        if (!requireFirebase(call)) return
        val auth = FirebaseAuth.getInstance()
        // With no signed-in user there is nothing to discard, so the call resolves with the status
        // instead of an error. Repeating the call is therefore harmless.
        val user = auth.currentUser ?: run {
            call.resolve(firebaseStatus())
            return
        }
        val clear = {
            auth.signOut()
            call.resolve(firebaseStatus())
        }
        // A verified email or a phone number means the account is kept, so only the local session
        // is closed. Any other signed-in user is first discarded on the backend.
        if (user.isEmailVerified || !user.phoneNumber.isNullOrBlank()) {
            clear()
            return
        }
        // Cuenta sin verificar: se descarta primero en el backend.
        Firebase.functions.getHttpsCallable("discardMyIncompleteAccount")
            .call(emptyMap<String, Any>())
            .addOnSuccessListener { clear() }
            .addOnFailureListener { clear() }
    }

    @PluginMethod
    fun downloadAndInstallUpdate(call: PluginCall) {
        // Play builds never download an APK here. They only open the store listing, and the URL,
        // file name and hash are ignored.
        if (isPlayDistribution()) {
            openPlayStoreListing(call)
            return
        }
        val downloadUrl = call.getString("downloadUrl")?.trim().orEmpty()
        val fileName = call.getString("fileName")?.trim().orEmpty()
        val expectedSha256 = call.getString("sha256")?.trim().orEmpty()
        // runCatching also captures non-Exception throwables, so the failure branch wraps them for
        // reject. Blank inputs reach startDownload as empty strings.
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
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesión.", "UNAUTHENTICATED")
            return
        }
        val address = call.getString("address")?.trim().orEmpty()
        // The address is limited to 3..120 characters after trimming. Whitespace-only input
        // becomes empty and is rejected.
        if (address.length !in 3..120) {
            call.reject("Escribe una dirección o lugar válido.", "INVALID_DESTINATION_QUERY")
            return
        }
        val payload = mutableMapOf<String, Any?>("address" to address)
        // The optional placeId and sessionToken are added only when non-blank, so the backend
        // never receives empty values for them.
        val placeId = call.getString("placeId")?.trim()?.takeIf { it.isNotBlank() }
        if (placeId != null) payload["placeId"] = placeId
        val sessionToken = call.getString("sessionToken")?.trim()?.takeIf { it.isNotBlank() }
        if (sessionToken != null) payload["sessionToken"] = sessionToken
        Firebase.functions.getHttpsCallable("geocodePassengerDestination").call(payload).addOnSuccessListener { result ->
            call.resolve(result.data as? JSObject ?: JSObject())
        }.addOnFailureListener { error -> error.rejectFirebase(call) }
    }

    @PluginMethod
    fun getCapabilities(call: PluginCall) {
        val packageVersion = DorravexApplication.version
        val context: Context = getContext()
        // All three capabilities report the same single check, so they are always either all true
        // or all false.
        val supported = Checks.supported(context)
        call.resolve(JSObject().apply {
            put("nativeAuth", supported)
            put("nativePush", supported)
            put("appCheckPlayIntegrity", supported)
        })
    }

    @PluginMethod
    fun getFirebaseStatus(call: PluginCall) {
        call.resolve(firebaseStatus())
    }

    @PluginMethod
    fun getMobileReleasePolicy(call: PluginCall) {
        if (!requireFirebase(call)) return
        // The request values are fixed in code, not read from the call. A failure is reported with
        // its own policy error code instead of going through rejectFirebase.
        Firebase.functions.getHttpsCallable("getMobileReleasePolicy").call(
            mapOf("app" to "passenger", "track" to "field", "distribution" to "direct", "installedVersionCode" to 78)
        ).addOnSuccessListener { result -> call.resolve(result.data as? JSObject ?: JSObject()) }
            .addOnFailureListener { error -> call.reject("No pudimos verificar requisitos mínimos de la app.", "MOBILE_RELEASE_POLICY_FAILED", error) }
    }

    @PluginMethod
    fun getMyReferralSummary(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesi\u00f3n.", "UNAUTHENTICATED")
            return
        }
        Firebase.functions.getHttpsCallable("getMyReferralSummary").call(null).addOnSuccessListener { result ->
            val data = result.data as? Map<*, *> ?: emptyMap<String, Any?>()
            // Only code, title and shareText reach the WebView. Absent keys become null.
            call.resolve(JSObject()
                .put("code", data["code"])
                .put("title", data["title"])
                .put("shareText", data["shareText"])
            )
        }.addOnFailureListener { error -> error.rejectReferral(call, "REFERRAL_SUMMARY_FAILED", "No pudimos cargar tu c\u00f3digo.") }
    }

    @PluginMethod
    fun getNearbyUnitsPreview(call: PluginCall) {
        if (!requireFirebase(call)) return
        // An unreadable origin is rejected before any backend call is made.
        val origin = callablePoint(call.getObject("origin")) ?: run {
            call.reject("No pudimos leer tu ubicaci\u00f3n.", "INVALID_NEARBY_UNITS_POINT")
            return
        }
        Firebase.functions.getHttpsCallable("getNearbyUnitsPreview")
            .call(mapOf("origin" to origin))
            .addOnSuccessListener { result -> call.resolve(result.data as? JSObject ?: JSObject()) }
            .addOnFailureListener { error -> error.rejectPassenger(call, "NEARBY_UNITS_FAILED", "Disponibilidad temporalmente no disponible.") }
    }

    @PluginMethod
    fun getOnboardingRuntimeConfig(call: PluginCall) {
        if (!requireFirebase(call)) return
        Firebase.functions.getHttpsCallable("getOnboardingRuntimeConfig")
            .call(mapOf("flow" to "passenger"))
            .addOnSuccessListener { result ->
                call.resolve(result.data as? JSObject ?: JSObject())
            }
            .addOnFailureListener { error -> error.rejectFirebase(call) }
    }

    @PluginMethod
    fun getOperationalDeviceState(call: PluginCall) = invokeOperationalDevice(call, "getOperationalDeviceState", null)

    @PluginMethod
    fun getPassengerAccountState(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Tu sesi\u00f3n termin\u00f3. Ingresa nuevamente.", "UNAUTHENTICATED")
            return
        }
        Firebase.functions.getHttpsCallable("getPassengerAccountState").call(null).addOnSuccessListener { result ->
            val data = result.data as? Map<*, *> ?: emptyMap<String, Any?>()
            // Only detalladoCuenta is forwarded from the backend result.
            call.resolve(JSObject().put("detalladoCuenta", data["detalladoCuenta"]))
        }.addOnFailureListener { error -> error.rejectPassenger(call, "PASSENGER_ACCOUNT_STATE_FAILED", "Tu sesi\u00f3n termin\u00f3. Ingresa nuevamente.") }
    }

    @PluginMethod
    fun getPassengerHome(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesi\u00f3n.", "UNAUTHENTICATED")
            return
        }
        requestPassengerHome(call, true)
    }

    @PluginMethod
    fun getPassengerIdentity(call: PluginCall) = callIdentityFunction(call, "getPassengerIdentity", emptyMap())

    @PluginMethod
    fun getPassengerPlaces(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesi\u00f3n.", "UNAUTHENTICATED")
            return
        }
        Firebase.functions.getHttpsCallable("getPassengerPlaces").call(null).addOnSuccessListener { result ->
            call.resolve(result.data as? JSObject ?: JSObject())
        }.addOnFailureListener { error -> error.rejectFirebase(call) }
    }

    @PluginMethod
    fun getPassengerRideHistory(call: PluginCall) {
        if (!requireFirebase(call)) return
        val user = FirebaseAuth.getInstance().currentUser ?: run {
            call.reject("Debes iniciar sesi\u00f3n.", "UNAUTHENTICATED")
            return
        }
        // Source.SERVER skips the local cache, so the query fails while offline rather than
        // returning stale rides. The limit of 8 caps how many rides the WebView receives.
        FirebaseFirestore.getInstance()
            .collection("rides")
            .whereEqualTo("passengerUid", user.uid)
            .d(2)
            .limit(8L)
            .get(Source.SERVER)
            .addOnSuccessListener { snapshot ->
                val rides = JSONArray()
                // On a one-shot get, every returned document arrives as an added change, so this
                // loop visits each of the at most 8 results.
                for (document in snapshot.documentChanges) {
                    val data = document.document.data
                    // The state field prefers activeState and falls back to state when activeState
                    // is absent. Any missing field is written as null.
                    rides.put(JSONObject(mapOf(
                        "id" to document.document.id,
                        "status" to data["status"],
                        "state" to (data["activeState"] ?: data["state"]),
                        "pickup" to data["pickup"],
                        "destination" to data["destination"],
                        "requestedAt" to data["requestedAt"],
                        "updatedAt" to data["updatedAt"],
                        "requestedProduct" to data["requestedProduct"],
                        "paymentMethod" to data["paymentMethod"],
                        "estimatedFare" to data["estimatedFare"],
                        "cancellationReason" to data["cancellationReason"],
                        "rideNumber" to data["rideNumber"]
                    )))
                }
                call.resolve(JSObject().put("items", rides))
            }
            .addOnFailureListener { error -> error.rejectFirebase(call) }
    }

    @PluginMethod
    fun getPassengerServiceOptions(call: PluginCall) {
        if (!requireFirebase(call)) return
        if (FirebaseAuth.getInstance().currentUser == null) {
            call.reject("Debes iniciar sesi\u00f3n.", "UNAUTHENTICATED")
            return
        }
        // Both points must parse. If either one is null, the request is rejected without calling
        // the backend.
        val origin = callablePoint(call.getObject("origin"))
        val destination = callablePoint(call.getObject("destination"))
        if (origin == null || destination == null) {
            call.reject("No pudimos preparar las opciones de viaje.", "INVALID_SERVICE_OPTIONS")
            return
        }
        Firebase.functions.getHttpsCallable("getPassengerServiceOptions").call(mapOf("origin" to origin, "destination" to destination)).addOnSuccessListener { result ->
            call.resolve(result.data as? JSObject ?: JSObject())
        }.addOnFailureListener { error -> error.rejectPassenger(call, "PASSENGER_SERVICE_OPTIONS_FAILED", "Opciones de viaje no disponibles.") }
    }

    @PluginMethod
    fun getPassengerTrustedContacts(call: PluginCall) {
        if (!requireFirebase(call)) return
        Firebase.functions.getHttpsCallable("getPassengerTrustedContacts").call(null).addOnSuccessListener { result ->
            call.resolve(result.data as? JSObject ?: JSObject())
        }.addOnFailureListener { error -> error.rejectPassenger(call, "PASSENGER_TRUSTED_CONTACTS_UNAVAILABLE", "Contactos temporalmente no disponibles.") }
    }

}
