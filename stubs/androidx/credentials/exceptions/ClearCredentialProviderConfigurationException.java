// Stand-in for AndroidX Credential Manager's ClearCredentialProviderConfigurationException.
package androidx.credentials.exceptions;

public final class ClearCredentialProviderConfigurationException extends ClearCredentialException {
    /**
     * The type comes from the caller, where AndroidX fixes it.
     */
    public ClearCredentialProviderConfigurationException(CharSequence errorMessage, String type) {
        super(type, errorMessage);
    }
}
