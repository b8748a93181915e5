/*
 * Defines a credential backend. It reports whether it works on this device, clears stored
 * credential state, and fetches credentials for a set of options. Both actions take a
 * CancellationSignal, an Executor and a ResultCallback for the outcome.
 */
package app.credential;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public interface CredentialProvider {
    boolean isAvailableOnDevice();
    void onClearCredential(androidx.credentials.ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor, ResultCallback callback);
    void onGetCredential(Context context, CredentialOptions credentialOptions, CancellationSignal cancellationSignal, Executor executor, ResultCallback callback) throws PackageManager.NameNotFoundException;
}
