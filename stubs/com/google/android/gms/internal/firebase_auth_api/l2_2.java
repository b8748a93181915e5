// Stand-in for a merged class of the Tink and Guava copies bundled in Firebase Auth (l2_2): a keyset handle/manager as
// com.getcapacitor.w_2 builds it, and a pattern splitter (kind 17, separator in b) as ui.image.ImageStateHolder builds it.
package com.google.android.gms.internal.firebase_auth_api;

import java.io.InputStream;

public class l2_2 extends yg {
    /** The lock held while keysets are read, generated and stored. */
    public static final Object f = new Object();

    public final Object source;
    public final int kind;
    /** The splitter's separator (a q8_2). */
    public Object b;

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

    public l2_2(int kind, boolean omitEmpty) {
        this.source = null;
        this.kind = kind;
    }

    @Override
    public Object n(Object holder, String text) {
        return new nf(((q8_2) b).pattern.split(text, -1));
    }

    /** A manager over the builder (com.getcapacitor.w_2) that made it. */
    public l2_2(Object manager) {
        this.source = manager;
        this.kind = 0;
    }
}
