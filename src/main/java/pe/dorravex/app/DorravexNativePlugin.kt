package pe.dorravex.app

import android.Manifest
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import d.c_2
import d6.Code
import d6.HttpsCallableResult
import java.io.File
import org.json.JSONArray
import q4.v
import r5.t_2
import support.RideStreamSample

/**
 * Capacitor requests and checks permissions by these aliases, so renaming one changes the names
 * the JavaScript side must use.
 */
@CapacitorPlugin(
    name = "DorravexNative",
    permissions = [
        Permission(strings = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION], alias = "location"),
        Permission(strings = [Manifest.permission.POST_NOTIFICATIONS], alias = "notifications")
    ]
)
class DorravexNativePlugin : Plugin() {
    private var activeRideRegistration: t_2? = null
    private var liveLocationRegistration: t_2? = null
    private var liveLocationRetry: Runnable? = null
    private var liveLocationRetryAttempt: Int = 0
    private var liveLocationRideId: String? = null
    private lateinit var passengerPhotoPickerLauncher: c_2<String>
    @JvmField var pendingGoogleCredential: q4.c_2? = null
    @JvmField var pendingGoogleEmail: String? = null
    private var pendingPassengerCameraFile: File? = null
    private var pendingPassengerCameraUri: Uri? = null
    private var pendingPassengerPhotoPickerCallId: String? = null
    @JvmField var pendingPhoneResendingToken: v? = null
    @JvmField var pendingPhoneVerificationId: String? = null
    private var rideMessagesRegistration: t_2? = null
    private var rideStreamFingerprint: String? = null
    @Volatile private var rideStreamGeneration: Int = 0
    private var rideStreamLastSample: RideStreamSample? = null
    private var supportMessagesRegistration: t_2? = null
    private var supportTicketsRegistration: t_2? = null
    /**
     * Runnables posted here run on the main thread.
     */
    private val rideStreamHandler = Handler(Looper.getMainLooper())
    private val PICKUP_SOURCES = setOf("gps", "pin", "place")

    private val LOCATION_SETTINGS_REQUEST_CODE = 7311

    /**
     * Accepts 8 to 64 ASCII letters, digits or hyphens, with nothing else before or after; a
     * 36-character UUID such as "123e4567-e89b-12d3-a456-426614174000" matches.
     */
    private val CLIENT_MESSAGE_ID = Regex("^[A-Za-z0-9-]{8,64}$")

    private val userFacingFunctionCodes = setOf(
        Code.INVALID_ARGUMENT,
        Code.NOT_FOUND,
        Code.FAILED_PRECONDITION,
        Code.OUT_OF_RANGE,
        Code.PERMISSION_DENIED,
        Code.RESOURCE_EXHAUSTED,
        Code.ALREADY_EXISTS
    )

    // Converts the callable's "suggestions" entries into the plugin response; missing texts become empty strings.
    private fun resolveDestinationSuggestions(call: PluginCall, result: HttpsCallableResult) {
        // A non-map result or a missing or non-list "suggestions" value still resolves, with an
        // empty array rather than a rejection.
        val data = result.data as? Map<*, *>
        val suggestions = data?.get("suggestions") as? List<*> ?: emptyList<Any?>()
        val response = JSObject()
        val items: JSONArray = JSArray()
        for (item in suggestions) {
            // Entries that are not maps are dropped, so the response can hold fewer items than the
            // callable returned.
            val suggestion = item as? Map<*, *> ?: continue
            val entry = JSObject()
            entry.put("placeId", suggestion["placeId"]?.toString() ?: "")
            entry.put("addressText", suggestion["addressText"]?.toString() ?: "")
            entry.put("primaryText", suggestion["primaryText"]?.toString() ?: "")
            entry.put("secondaryText", suggestion["secondaryText"]?.toString() ?: "")
            items.put(entry)
        }
        response.c(items, "suggestions")
        call.resolve(response)
    }

    private fun rejectDestinationSuggestions(call: PluginCall, error: Exception) {
        call.reject("No fue posible mostrar sugerencias.", "DESTINATION_AUTOCOMPLETE_FAILED", error, null)
    }
}
