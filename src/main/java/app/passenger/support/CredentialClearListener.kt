/*
 * Completes a Task<Void> in one of two ways, picked by the constructor used. One way resolves the
 * Capacitor call with the plugin's firebaseStatus(). The other signs out of Firebase, then asks
 * the best available credential provider to clear stored credential state. The provider's result,
 * or a configuration error, goes to a CredentialClearReply built from the same call and plugin.
 */
package app.passenger.support

import android.content.Context
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialProviderFactory
import androidx.credentials.exceptions.ClearCredentialProviderConfigurationException
import app.credential.ResultCallback
import com.getcapacitor.PluginCall
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.Executor
import pe.dorravex.app.DorravexNativePlugin

/**
 * kind 0 resolves the status; any other value takes the sign-out path.
 */
class CredentialClearListener private constructor(
    val kind: Int,
    val plugin: DorravexNativePlugin,
    val call: PluginCall,
) : OnCompleteListener<Void> {
    /**
     * Argument order (call, plugin) yields kind 0.
     */
    constructor(call: PluginCall, plugin: DorravexNativePlugin) : this(0, plugin, call)

    /**
     * Argument order (plugin, call) yields kind 1.
     */
    constructor(plugin: DorravexNativePlugin, call: PluginCall) : this(1, plugin, call)

    override fun onComplete(task: Task<Void>) {
        // The task's success or failure is never inspected, so either branch runs even when the
        // task failed.
        when (kind) {
            0 -> call.resolve(plugin.firebaseStatus())
            else -> {
                // Sign out of Firebase, then clear the stored credential state with the system provider.
                FirebaseAuth.getInstance().signOut()
                val context: Context = plugin.context
                val request = ClearCredentialStateRequest()
                val signal = CancellationSignal()
                // The provider delivers its result on the main thread through this executor.
                val executor: Executor = ContextCompat.getMainExecutor(plugin.context)
                val callback: ResultCallback = CredentialClearReply(8, call, plugin)
                // Returns null when no credential provider can be found on the device.
                val provider = CredentialProviderFactory.getBestAvailableProvider(CredentialProviderFactory(context))
                // With no provider, the callback gets a configuration exception directly, so the
                // error reaches the same reply path a provider failure would.
                if (provider == null) {
                    callback.onError(
                        ClearCredentialProviderConfigurationException(
                            "clearCredentialStateAsync no provider dependencies found - please ensure the desired provider dependencies are added",
                            "androidx.credentials.TYPE_CLEAR_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION",
                        ),
                    )
                } else {
                    provider.onClearCredential(request, signal, executor, callback)
                }
            }
        }
    }
}
