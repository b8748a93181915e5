// Stand-in for AndroidX Credential Manager's ClearCredentialProviderConfigurationException (minified name as the files write it).
package k0;

import androidx.credentials.exceptions.ClearCredentialException;

public final class a_2 extends ClearCredentialException {
    public a_2(CharSequence errorMessage, String type) {
        super(type, errorMessage);
    }
}
