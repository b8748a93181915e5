// App credential callback (minified name t6.e0_2, used by CredentialClearListener): answers sign-out once the credential state is cleared.
package t6

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.ClearCredentialException
import com.getcapacitor.PluginCall
import pe.dorravex.app.DorravexNativePlugin

/**
 * Firebase is already signed out when this runs, so a failed clear still replies with the status.
 */
class e0_2(val kind: Int, val call: PluginCall, val plugin: DorravexNativePlugin) :
    CredentialManagerCallback<Void?, ClearCredentialException> {
    override fun onResult(result: Void?) {
        call.resolve(plugin.firebaseStatus())
    }

    override fun onError(e: ClearCredentialException) {
        call.resolve(plugin.firebaseStatus())
    }
}
