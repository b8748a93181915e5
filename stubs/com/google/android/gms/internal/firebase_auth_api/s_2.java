// Stand-in for androidx.credentials' Credential as repackaged into firebase_auth_api (s_2): a data Bundle and a type.
package com.google.android.gms.internal.firebase_auth_api;

import android.os.Bundle;

public class s_2 {
    public final Bundle data;
    public final String type;

    public s_2(Bundle data, String type) {
        this.data = data;
        this.type = type;
    }
}
