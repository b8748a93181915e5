// Stand-in for AndroidX Credential Manager's NoCredentialException.
package androidx.credentials.exceptions;

/**
 * The library also allows omitting the message.
 */
public final class NoCredentialException extends GetCredentialException {
    public NoCredentialException(CharSequence errorMessage) {
        super("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", errorMessage);
    }
}
