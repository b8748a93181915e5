// Stand-in for Google Identity's GetGoogleIdOption (minified name as the files write it): asks for a Google ID token.
package y3;

import androidx.credentials.CredentialOption;

public final class a_2 extends CredentialOption {
    public final String serverClientId;

    public a_2(String serverClientId) {
        super("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL");
        if (serverClientId.isEmpty()) throw new IllegalArgumentException("serverClientId should not be empty");
        this.serverClientId = serverClientId;
    }
}
