// Stand-in for a class of the Guava copy bundled in Firebase Auth (q6_2: CharMatcher; m is the matcher of no characters).
package com.google.android.gms.internal.firebase_auth_api;

public class q6_2 {
    public static final q6_2 m = new q6_2();
}
