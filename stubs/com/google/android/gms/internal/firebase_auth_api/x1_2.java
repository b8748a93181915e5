// Stand-in for a class of the Tink copy bundled in Firebase Auth (x1_2: the empty extension registry).
package com.google.android.gms.internal.firebase_auth_api;

public final class x1_2 {
    public static final x1_2 a = new x1_2();

    private x1_2() {
    }
}
