// Stand-in for a class of the Guava copy bundled in Firebase Auth (q8_2: a java.util.regex pattern as a separator).
package com.google.android.gms.internal.firebase_auth_api;

import java.util.regex.Pattern;

public class q8_2 {
    public final Pattern pattern;

    public q8_2(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public String toString() {
        return pattern.toString();
    }
}
