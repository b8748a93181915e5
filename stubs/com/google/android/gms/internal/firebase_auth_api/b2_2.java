// Stand-in for a class of the Tink copy bundled in Firebase Auth (b2_2: message builder), as com.getcapacitor.w_2 calls it.
package com.google.android.gms.internal.firebase_auth_api;

public class b2_2 {
    public Object a;
    public df b;

    /** Copies the message before a write. */
    public void e() {
        throw new UnsupportedOperationException("b2_2.e is a stand-in");
    }

    /** Merges the keyset into the message. */
    public static void a(Object message, df keyset) {
        throw new UnsupportedOperationException("b2_2.a is a stand-in");
    }
}
