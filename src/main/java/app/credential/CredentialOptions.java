/*
 * Holds a list of credential options that must not be empty. An empty list throws
 * IllegalArgumentException, and a null list fails at the isEmpty call.
 */
package app.credential;

import java.util.List;

public final class CredentialOptions {
    public final List options;

    public CredentialOptions(List options) {
        this.options = options;
        if (options.isEmpty()) {
            throw new IllegalArgumentException("credentialOptions should not be empty");
        }
    }
}
