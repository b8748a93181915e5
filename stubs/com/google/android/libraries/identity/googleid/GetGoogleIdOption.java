// Stand-in for Google Identity's GetGoogleIdOption: asks for a Google ID token.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetGoogleIdOption extends CredentialOption {
    public final String serverClientId;

    public GetGoogleIdOption(String serverClientId) {
        super("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL");
        if (serverClientId.isEmpty()) throw new IllegalArgumentException("serverClientId should not be empty");
        this.serverClientId = serverClientId;
    }
}
