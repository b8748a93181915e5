// Stand-in for a class of the Tink copy bundled in Firebase Auth (j1_2: key template parameters).
package com.google.android.gms.internal.firebase_auth_api;

public abstract class j1_2 {
    public abstract Object c();
}
