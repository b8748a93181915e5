package pe.dorravex.app

import android.Manifest
import android.os.Build
import app.passenger.support.LocationFix
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.installations.FirebaseInstallations
import org.json.JSONObject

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

    // ── Tus lugares ──────────────────────────────────────────────────────
    private fun resolvePassengerPlaces(call: PluginCall, result: HttpsCallableResult) {
        // Data that is missing or not a map yields an empty places array and still resolves.
        val response = result.data as? Map<*, *>
        val places = (response?.get("places") as? List<*>) ?: emptyList<Any?>()
        val payload = JSObject()
        val array = JSArray()
        for (item in places) {
            // Entries that are not maps are skipped, so the result can hold fewer items than the
            // response.
            val p = item as? Map<*, *> ?: continue
            val location = p["location"] as? Map<*, *>
            val o = JSObject()
            // A missing field becomes an empty string, and any other value is sent as its
            // toString.
            o.put("id", p["id"]?.toString() ?: "")
            o.put("kind", p["kind"]?.toString() ?: "")
            o.put("name", p["name"]?.toString() ?: "")
            o.put("addressText", p["addressText"]?.toString() ?: "")
            // updatedAt is added only when present.
            p["updatedAt"]?.let { o.put("updatedAt", it.toString()) }
            if (location != null) {
                val l = JSObject()
                // A plain null leaves the key out, so a non-numeric lat or lng is absent from the
                // location object rather than null.
                l.put("lat", (location["lat"] as? Number)?.toDouble())
                l.put("lng", (location["lng"] as? Number)?.toDouble())
                o.put("location", l)
            }
            array.put(o)
        }
        payload.put("places", array)
        call.resolve(payload)
    }

    private fun rejectPassengerPlaces(call: PluginCall, error: Exception) {
        call.reject("No pudimos cargar tus lugares.", "PASSENGER_PLACES_FAILED", error, null)
    }

    // ── Historial de viajes ──────────────────────────────────────────────
    private fun resolvePassengerRideHistory(call: PluginCall, snap: QuerySnapshot) {
        // Rides keep the order of the snapshot documents.
        val rides: List<JSObject> = snap.documents.map { doc ->
            val createdAt = doc.getTimestamp("createdAt")
            JSObject().apply {
                put("id", doc.id)
                put("status", doc.getString("status") ?: "")
                put("serviceType", doc.getString("serviceType") ?: "")
                // Unlike service options, a missing fare here becomes 0.0 rather than null.
                put("fareAmount", doc.get("fareAmount", Number::class.java)?.toDouble() ?: 0.0)
                ridePoint(doc.get("origin"))?.let { put("origin", it) }
                ridePoint(doc.get("destination"))?.let { put("destination", it) }
                // Without a timestamp, createdAtMillis is 0 and createdAt is left out. createdAt
                // is the ISO-8601 UTC form of the same instant.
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

    private fun rejectPassengerRideHistory(call: PluginCall, error: Exception) {
        call.reject("No fue posible recuperar tus viajes.", "PASSENGER_HISTORY_FAILED", error, null)
    }

    // ── Opciones de servicio / tarifas ───────────────────────────────────
    private fun resolvePassengerServiceOptions(call: PluginCall, result: HttpsCallableResult) {
        val response = result.data as? Map<*, *>
        val options = JSArray()
        val optionList = response?.get("options") as? List<*>
        optionList?.forEach { item ->
            val opt = item as? Map<*, *> ?: return@forEach
            options.put(JSObject().apply {
                put("serviceType", opt["serviceType"]?.toString() ?: "")
                // Only a Boolean true enables the option; a string "true" or the number 1 yields
                // false.
                put("enabled", opt["enabled"] == true)
                // JSONObject.NULL keeps the key present as JSON null; a plain null would drop the
                // key.
                put("fareAmount", (opt["fareAmount"] as? Number)?.toDouble() ?: JSONObject.NULL)
                put("available", opt["available"] == true)
                put("nearbyCount", (opt["nearbyCount"] as? Number)?.toInt() ?: 0)
                put("pickupEtaMin", (opt["pickupEtaMin"] as? Number)?.toInt() ?: JSONObject.NULL)
            })
        }
        val payload = JSObject().apply {
            // ok is true unless the backend sends a literal false, so a missing key or non-map
            // data still reports success.
            put("ok", response?.get("ok") != false)
            put("distanceKm", (response?.get("distanceKm") as? Number)?.toDouble() ?: JSONObject.NULL)
            put("durationMin", (response?.get("durationMin") as? Number)?.toDouble() ?: JSONObject.NULL)
            put("options", options)
            put("recommended", response?.get("recommended")?.toString() ?: JSONObject.NULL)
            // A missing checkedAt becomes 0.
            put("checkedAt", (response?.get("checkedAt") as? Number)?.toLong() ?: 0L)
        }
        call.resolve(payload)
    }

    private fun rejectPassengerServiceOptions(call: PluginCall, error: Exception) {
        rejectRemote(call, "No pudimos preparar las opciones de viaje.", "SERVICE_OPTIONS_FAILED", error)
    }

    // ── Contactos de confianza ───────────────────────────────────────────
    private fun resolvePassengerTrustedContacts(call: PluginCall, result: HttpsCallableResult) {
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

    private fun rejectPassengerTrustedContacts(call: PluginCall, error: Exception) {
        rejectRemote(call, "No pudimos cargar tus personas de confianza.", "TRUSTED_CONTACTS_FAILED", error)
    }

    // ── GPS preciso ──────────────────────────────────────────────────────
    private fun resolvePrecisePosition(call: PluginCall, approximate: Boolean, fix: LocationFix?) {
        // A null fix rejects, so JavaScript never receives a position without coordinates.
        if (fix == null) {
            call.reject("No logramos ubicarte. Sal a un lugar abierto.", "LOCATION_UNAVAILABLE", null, null)
        } else {
            val obj = JSObject()
            obj.put("lat", fix.latitude)
            obj.put("lng", fix.longitude)
            obj.put("accuracy", fix.accuracyMeters)
            obj.put("capturedAtMs", fix.capturedAtMs)
            // approximate is sent only when true and is absent otherwise.
            if (approximate) obj.put("approximate", true)
            call.resolve(obj)
        }
    }

    // ── Notificaciones push (pasajero) ────────────────────────────────
    private fun resolvePushRegistration(call: PluginCall, installationId: String) {
        val obj = JSObject()
        obj.put("installationId", installationId)
        call.resolve(obj)
    }

    private fun rejectPushRegistration(call: PluginCall, error: Exception) {
        call.reject("No fue posible registrar las notificaciones.", "PUSH_REGISTRATION_UNAVAILABLE", error, null)
    }

    // ── Tarjeta del conductor asignado ───────────────────────────────────
    private fun rideParticipantCard(map: Map<*, *>?): JSObject {
        val card = JSObject()
        // A missing name, or a null map, shows this fallback label.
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
        // founder is true only for a Boolean true; anything else, including absence, is false.
        card.put("founder", map?.get("founder") == true)
        return card
    }

    // ── Acciones operativas del dispositivo ──────────────────────────────
    private fun invokeOperationalDevice(call: PluginCall, functionName: String, action: String?) {
        // Each guard returns after rejecting, so the call is settled only once.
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
                    "appVersion" to "0.13.28-field"
                )
                // The action key is sent only when an action is given.
                if (action != null) payload["action"] = action
                // The callable's task becomes the chain's result. Success resolves with no data,
                // whatever the function returns.
                FirebaseFunctions.getInstance().getHttpsCallable(functionName).call(payload)
            }
            .addOnSuccessListener { call.resolve() }
            .addOnFailureListener { error ->
                rejectRemote(call, "No pudimos completar la operación.", "OPERATIONAL_DEVICE_FAILED", error)
            }
    }
}
