// Stand-in for a class of the Tink copy bundled in Firebase Auth (df: Keyset message), as com.getcapacitor.w_2 calls it.
package com.google.android.gms.internal.firebase_auth_api;

import java.io.IOException;
import java.io.InputStream;

public class df {
    /** Parses a keyset from the stream. */
    public static df u(InputStream input, x1_2 registry) throws IOException {
        throw new IOException("Tink keysets are not available in this build");
    }

    /** The message's method by number (5: a new builder). */
    public Object h(int method) {
        throw new UnsupportedOperationException("df.h is a stand-in");
    }

    /** Whether the message is still mutable. */
    public boolean r() {
        return false;
    }
}
