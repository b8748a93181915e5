// Stand-in for Play services' main-looper Handler as repackaged in firebase_auth_api (p4_2).
package com.google.android.gms.internal.firebase_auth_api;

import android.os.Handler;
import android.os.Looper;

public class p4_2 extends Handler {
    public final int kind;

    public p4_2(Looper looper, int kind) {
        super(looper);
        this.kind = kind;
    }
}
