/*
 * Completes an auto-verified phone verification at most once, through a flag shared by reference
 * with the other callbacks of the same verification. The first callback to run sets the flag and
 * resolves the call; later ones only notify listeners. The task's own outcome is ignored.
 */
package callbacks

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.jvm.internal.Ref
import pe.dorravex.app.DorravexNativePlugin

/**
 * Settles an auto-verified phone link once the user reload that follows the link completes, whether
 * the reload succeeded or not. A call that is already settled gets a phoneVerificationChanged event
 * instead.
 */
class CompletionCallback(
    val verificationState: Ref.BooleanRef,
    val plugin: DorravexNativePlugin,
    val call: PluginCall,
    val kind: Int,
) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        val result = JSObject()
        result.put("verified", true)
        result.put("autoVerified", true)
        if (verificationState.element) {
            plugin.notifyListeners("phoneVerificationChanged", result, true)
            return
        }
        // Set before resolving, so a second completion on the same Ref takes the event branch.
        verificationState.element = true
        call.resolve(result)
    }
}
