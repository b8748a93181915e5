/*
 * Adapts three kinds of plugin continuation to a one-argument function. Each secondary constructor
 * fixes a kind code (0, 1 or 2) and stores its two values in firstArg and secondArg, and invoke
 * casts them back and forwards the argument. Kind 0 sends a map to callSimpleRideCallable, and
 * kind 1 sends a string to submitPassengerRide. Kind 2 finishes a phone link by clearing the
 * plugin's pending verification data and reloading the user.
 */
package app.passenger.support

import callbacks.CompletionCallback
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.google.firebase.auth.FirebaseUser
import kotlin.jvm.internal.Ref
import pe.dorravex.app.DorravexNativePlugin

/**
 * Private so that kind always agrees with the types stored in firstArg and secondArg; a mismatch
 * would surface as a ClassCastException in invoke.
 */
class CallbackDispatcher private constructor(
    val kind: Int,
    val firstArg: Any?,
    val call: PluginCall,
    val plugin: DorravexNativePlugin,
    val secondArg: Any?,
) : Function1<Any?, Any?> {
    constructor(
        name: String,
        call: PluginCall,
        callback: Function1<Any?, Any?>,
        plugin: DorravexNativePlugin,
    ) : this(0, name, call, plugin, callback)

    constructor(
        firstArg: String,
        secondArg: String,
        call: PluginCall,
        plugin: DorravexNativePlugin,
    ) : this(1, firstArg, call, plugin, secondArg)

    constructor(
        plugin: DorravexNativePlugin,
        user: FirebaseUser,
        verificationState: Ref.BooleanRef,
        call: PluginCall,
    ) : this(2, user, call, plugin, verificationState)

    override fun invoke(param: Any?): Any? {
        when (kind) {
            0 -> {
                return plugin.callSimpleRideCallable(
                    firstArg as String,
                    call,
                    secondArg as ((Any?) -> JSObject?)?,
                    param as Map<String, *>,
                )
            }

            1 -> {
                return plugin.submitPassengerRide(
                    firstArg as String,
                    secondArg as String,
                    call,
                    param as String,
                )
            }

            else -> {
                // Kind 2 ignores param and hands its BooleanRef to CompletionCallback, so that
                // callback shares the settled flag of the PhoneVerificationCallback that built
                // this dispatcher.
                val user = firstArg as FirebaseUser
                val verificationState = secondArg as Ref.BooleanRef
                // Drops the verification id and resending token that onCodeSent stored, before the
                // user is reloaded.
                plugin.pendingPhoneVerificationId = null
                plugin.pendingPhoneResendingToken = null
                val task = user.reload()
                task.addOnCompleteListener(CompletionCallback(verificationState, plugin, call, 3))
                return Unit
            }
        }
    }
}
