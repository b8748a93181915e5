// Stand-in for a class of the Tink copy bundled in Firebase Auth (q9_2: keyset manager / shared-preferences keyset reader-writer), as com.getcapacitor.w_2 calls it.
package com.google.android.gms.internal.firebase_auth_api;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class q9_2 {
    public final Context context;
    public final String keysetName;
    public final String prefFileName;

    public q9_2(Context context, String keysetName, String prefFileName) {
        this.context = context;
        this.keysetName = keysetName;
        this.prefFileName = prefFileName;
    }

    public static q9_2 Q(df keyset) {
        throw new UnsupportedOperationException("q9_2.Q is a stand-in");
    }

    public static q9_2 O(l2_2 template) {
        throw new UnsupportedOperationException("q9_2.O is a stand-in");
    }

    public static q9_2 P(l2_2 reader, h8_2 key, byte[] associatedData) throws IOException, GeneralSecurityException {
        throw new GeneralSecurityException("Tink keysets are not available in this build");
    }

    public df g0() {
        throw new UnsupportedOperationException("q9_2.g0 is a stand-in");
    }

    public void X(q9_2 writer, h8_2 key, byte[] associatedData) throws IOException, GeneralSecurityException {
        throw new GeneralSecurityException("Tink keysets are not available in this build");
    }

    public void Y(df keyset) throws IOException {
        throw new IOException("Tink keysets are not available in this build");
    }
}
