// Stand-in for a class of the Guava copy bundled in Firebase Auth (yg: Splitter), as ui.image.ImageStateHolder calls it.
package com.google.android.gms.internal.firebase_auth_api;

public abstract class yg {
    /** The parts of the text, as an nf iterator, for the given holder. */
    public abstract Object n(Object holder, String text);
}
