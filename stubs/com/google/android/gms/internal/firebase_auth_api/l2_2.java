// Stand-in for a class of the Tink copy bundled in Firebase Auth (l2_2: keyset handle/manager), as com.getcapacitor.w_2 builds it.
package com.google.android.gms.internal.firebase_auth_api;

import java.io.InputStream;

public class l2_2 {
    /** The lock held while keysets are read, generated and stored. */
    public static final Object f = new Object();

    public final Object source;
    public final int kind;

    public l2_2(cf builder, int kind) {
        this.source = builder;
        this.kind = kind;
    }

    public l2_2(v3_2 template, int kind) {
        this.source = template;
        this.kind = kind;
    }

    public l2_2(InputStream input, int kind) {
        this.source = input;
        this.kind = kind;
    }

    /** A manager over the builder (com.getcapacitor.w_2) that made it. */
    public l2_2(Object manager) {
        this.source = manager;
        this.kind = 0;
    }
}
