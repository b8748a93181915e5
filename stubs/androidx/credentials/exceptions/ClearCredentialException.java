// Stand-in for AndroidX Credential Manager's ClearCredentialException.
package androidx.credentials.exceptions;

/**
 * No errorMessage property, unlike the library's.
 */
public abstract class ClearCredentialException extends Exception {
    public final String type;

    protected ClearCredentialException(String type, CharSequence errorMessage) {
        super(errorMessage != null ? errorMessage.toString() : null);
        this.type = type;
    }
}
