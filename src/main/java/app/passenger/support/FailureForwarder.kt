package app.passenger.support

import app.serialization.DeferredAction
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.google.android.gms.tasks.OnFailureListener
import kotlin.jvm.internal.Ref
import pe.dorravex.app.DorravexNativePlugin
import java.io.InputStream

/**
 * Fields are ordered first, third, second. The InputStream constructor rearranges its arguments to
 * fit, so each branch reads the fields by name.
 */
class FailureForwarder(
    val first: Any?,
    val third: Any?,
    val second: Any?,
    val kind: Int,
) : OnFailureListener {
    constructor(
        first: InputStream,
        second: o8.a_2,
        third: PluginCall,
    ) : this(first, third, second, 3)

    // kind selects which plugin callback receives the failure.
    override fun onFailure(exception: Exception) {
        // Each branch casts the fields to the types its creator passed. A mismatched kind fails
        // with ClassCastException.
        when (kind) {
            0 -> DorravexNativePlugin.sendEmailVerificationFailed(
                first as Function1<Any?, Any?>, third as q4.o_2, second as o8.a_2, exception,
            )

            1 -> DorravexNativePlugin.reverseGeocodePassengerOriginFallbackError(
                first as String, third as DorravexNativePlugin, second as PluginCall, exception,
            )

            2 -> DorravexNativePlugin.rejectPasswordReset(
                first as DorravexNativePlugin, third as PluginCall, second as DeferredAction, exception,
            )

            3 -> DorravexNativePlugin.uploadPassengerPhotoFailure(
                first as InputStream, second as o8.a_2, third as PluginCall, exception,
            )

            else -> {
                // This mirrors the phone verification error path. A call that is already settled
                // gets an event, otherwise the call is rejected once and marked settled.
                val plugin = first as DorravexNativePlugin
                val verificationState = third as Ref.BooleanRef
                val call = second as PluginCall
                val (errorCode, errorMessage) = plugin.phoneVerificationIssue(exception, true)
                if (verificationState.element) {
                    val payload = JSObject()
                    payload.put("verified", false)
                    payload.put("error", errorMessage)
                    payload.put("errorCode", errorCode)
                    plugin.notifyListeners("phoneVerificationChanged", payload, true)
                } else {
                    verificationState.element = true
                    call.reject(errorMessage, errorCode, exception, null)
                }
            }
        }
    }
}
