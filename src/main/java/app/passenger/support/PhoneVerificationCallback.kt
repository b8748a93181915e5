/*
 * Drives phone auth verification for one plugin call and uses the shared BooleanRef as a "call
 * already settled" flag. Whichever of onCodeSent or onVerificationFailed comes first settles the
 * call, and later failures become phoneVerificationChanged events. Automatic verification links
 * the credential to the signed-in user. Its success goes to CallbackDispatcher and its failure to
 * FailureForwarder, and both hold the same flag.
 */
package app.passenger.support

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import kotlin.jvm.internal.Ref
import pe.dorravex.app.DorravexNativePlugin

class PhoneVerificationCallback(
    val plugin: DorravexNativePlugin,
    val verificationState: Ref.BooleanRef,
    val call: PluginCall,
) : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
        // With no signed-in user the credential is dropped and the call is left as it is.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val task = user.linkWithCredential(credential)
        val dispatcher = CallbackDispatcher(plugin, user, verificationState, call)
        task.addOnSuccessListener(SuccessCallback(dispatcher, 6))
            .addOnFailureListener(
                FailureForwarder(plugin, verificationState, call, 4),
            )
    }

    override fun onVerificationFailed(exception: FirebaseException) {
        val (code, message) = plugin.phoneVerificationIssue(exception)
        if (verificationState.element) {
            val payload = JSObject()
            payload.put("verified", false)
            payload.put("error", message)
            payload.put("errorCode", code)
            plugin.notifyListeners(
                "phoneVerificationChanged",
                payload,
                true,
            )
            return
        }
        verificationState.element = true
        call.reject(message, code, exception, null)
    }

    override fun onCodeSent(verificationId: String, resendingToken: PhoneAuthProvider.ForceResendingToken) {
        // Stored even when the call is already settled, so a later resend keeps the newest id and
        // token on the plugin.
        plugin.pendingPhoneVerificationId = verificationId
        plugin.pendingPhoneResendingToken = resendingToken
        if (verificationState.element) {
            return
        }
        verificationState.element = true
        val result = JSObject()
        result.put("verificationId", verificationId)
        result.put("verified", false)
        call.resolve(result)
    }
}
