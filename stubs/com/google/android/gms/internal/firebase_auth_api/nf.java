// Stand-in for a class of the Guava copy bundled in Firebase Auth (nf: the splitting iterator).
package com.google.android.gms.internal.firebase_auth_api;

import java.util.Arrays;
import java.util.Iterator;

public class nf implements Iterator<Object> {
    private final Iterator<String> parts;

    public nf(String[] parts) {
        this.parts = Arrays.asList(parts).iterator();
    }

    @Override
    public boolean hasNext() {
        return parts.hasNext();
    }

    @Override
    public Object next() {
        return parts.next();
    }
}
