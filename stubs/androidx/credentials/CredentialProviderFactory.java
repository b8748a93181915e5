// Stand-in for AndroidX Credential Manager's CredentialProviderFactory: the device provider.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import app.credential.CredentialOptions;
import app.credential.CredentialProvider;
import app.credential.ResultCallback;

import java.util.concurrent.Executor;

public final class CredentialProviderFactory {
    public final Context context;

    public CredentialProviderFactory(Context context) {
        this.context = context;
    }

    /** The best provider on this device: the one answering as CredentialManager does. */
    public static CredentialProvider getBestAvailableProvider(CredentialProviderFactory factory) {
        CredentialManager manager = CredentialManager.create(factory.context);
        // Never null here, where AndroidX returns null when the device has no usable provider.
        return new CredentialProvider() {
            @Override
            public boolean isAvailableOnDevice() {
                return true;
            }

            @Override
            public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                    Executor executor, ResultCallback callback) {
                manager.clearCredentialStateAsync(request, cancellationSignal, executor, forward(callback));
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onGetCredential(Context context, CredentialOptions credentialOptions,
                    CancellationSignal cancellationSignal, Executor executor, ResultCallback callback) {
                manager.getCredentialAsync(context, new GetCredentialRequest(credentialOptions.options),
                        cancellationSignal, executor, forward(callback));
            }
        };
    }

    private static <R, E> CredentialManagerCallback<R, E> forward(ResultCallback callback) {
        return new CredentialManagerCallback<R, E>() {
            @Override
            public void onResult(R result) {
                callback.onResult(result);
            }

            @Override
            public void onError(E e) {
                callback.onError(e);
            }
        };
    }
}
