/*
 * Request subclass that hands its bundle and type to the superclass first, then rejects an empty
 * type with IllegalArgumentException. A null type fails at length().
 */
package app.credential;

import android.os.Bundle;

import com.google.android.gms.internal.firebase_auth_api.s_2;

public class TypedRequest extends s_2 {
    public TypedRequest(String str, Bundle bundle) {
        super(bundle, str);
        if (str.length() <= 0) {
            throw new IllegalArgumentException("type should not be empty");
        }
    }
}
