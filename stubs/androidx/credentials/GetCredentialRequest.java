// Stand-in for AndroidX Credential Manager's GetCredentialRequest.
package androidx.credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only credential options; the library's request also carries an origin and UI preferences.
 */
public final class GetCredentialRequest {
    private final List<CredentialOption> credentialOptions;

    public GetCredentialRequest(List<CredentialOption> credentialOptions) {
        if (credentialOptions.isEmpty()) throw new IllegalArgumentException("credentialOptions should not be empty");
        this.credentialOptions = Collections.unmodifiableList(new ArrayList<>(credentialOptions));
    }

    public List<CredentialOption> getCredentialOptions() {
        return credentialOptions;
    }

    public static final class Builder {
        private final List<CredentialOption> credentialOptions = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption credentialOption) {
            credentialOptions.add(credentialOption);
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest(credentialOptions);
        }
    }
}
