// Stand-in for AndroidX Credential Manager's CredentialManagerCallback.
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E e);
}
