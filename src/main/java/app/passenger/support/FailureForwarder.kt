/*
 * Routes a failed Task to one of five plugin handlers and casts the stored values to the types
 * each handler expects. Only kind 3, the photo upload, has a typed constructor; the other kinds
 * use the primary one, whose parameter order is first, third, second, so positional callers must
 * follow that order. Any other kind, such as the 4 used by PhoneVerificationCallback, reports
 * phone linking failures and shares that class's BooleanRef.
 */
package app.passenger.support

import app.serialization.DeferredAction
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseUser
import kotlin.jvm.internal.Ref
import pe.dorravex.app.DorravexNativePlugin
import java.io.InputStream

class FailureForwarder(
    val first: Any?,
    val third: Any?,
    val second: Any?,
    val kind: Int,
) : OnFailureListener {
    /**
     * Passes second and third crosswise into the primary constructor, so each lands in the field
     * of the same name.
     */
    constructor(
        first: InputStream,
        second: (() -> Unit)?,
        third: PluginCall,
    ) : this(first, third, second, 3)

    // kind selects which plugin callback receives the failure.
    override fun onFailure(exception: Exception) {
        when (kind) {
            0 -> DorravexNativePlugin.onEmailVerificationCallableFailed(
                first as (Any?) -> Unit, third as FirebaseUser, second as () -> Unit, exception,
            )

            1 -> (third as DorravexNativePlugin).resolveFinal(
                second as PluginCall, first as String?,
            )

            2 -> DorravexNativePlugin.handlePasswordResetFailure(
                first as DorravexNativePlugin, third as PluginCall, second as DeferredAction, exception,
            )

            3 -> DorravexNativePlugin.onPassengerPhotoUploadFailed(
                first as InputStream, second as (() -> Unit)?, third as PluginCall, exception,
            )

            else -> {
                val plugin = first as DorravexNativePlugin
                val verificationState = third as Ref.BooleanRef
                val call = second as PluginCall
                val (errorCode, errorMessage) = plugin.phoneVerificationIssue(exception, true)
                // True means the plugin call is already settled, so the failure goes out as a
                // phoneVerificationChanged event. Otherwise the flag is set first and the call is
                // rejected, so the call is settled at most once.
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
