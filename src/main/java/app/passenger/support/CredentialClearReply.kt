/*
 * Resolves a plugin call with the plugin's Firebase status when a credential-clear callback
 * finishes. Success and error take the same path, so the call is always resolved and never
 * rejected.
 */
package app.passenger.support

import app.credential.ResultCallback
import com.getcapacitor.PluginCall
import pe.dorravex.app.DorravexNativePlugin

/**
 * Answers the call with the Firebase status once the credential state is cleared after sign-out.
 * Firebase is already signed out when this runs, so a failed clear still replies with the status.
 */
class CredentialClearReply(val kind: Int, val call: PluginCall, val plugin: DorravexNativePlugin) : ResultCallback {
    override fun onResult(result: Any?) {
        call.resolve(plugin.firebaseStatus())
    }

    override fun onError(error: Any?) {
        call.resolve(plugin.firebaseStatus())
    }
}
