// Stand-in for AndroidX Credential Manager's GetCredentialException.
package androidx.credentials.exceptions;

/**
 * No errorMessage property, unlike the library's.
 */
public abstract class GetCredentialException extends Exception {
    public final String type;

    protected GetCredentialException(String type, CharSequence errorMessage) {
        super(errorMessage != null ? errorMessage.toString() : null);
        this.type = type;
    }
}
