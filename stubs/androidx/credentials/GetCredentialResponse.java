// Stand-in for AndroidX Credential Manager's GetCredentialResponse (the credential is s_2, Credential as the files name it).
package androidx.credentials;

import com.google.android.gms.internal.firebase_auth_api.s_2;

public final class GetCredentialResponse {
    private final s_2 credential;

    public GetCredentialResponse(s_2 credential) {
        this.credential = credential;
    }

    public s_2 getCredential() {
        return credential;
    }
}
