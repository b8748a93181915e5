// Stand-in for Firestore's minified Values helper (w5.r_2): the members the library fragments call.
package w5;

import c7.w1_2;

public final class r_2 {
    private r_2() {
    }

    /** Orders two values. */
    public static int c(w1_2 left, w1_2 right) {
        throw new UnsupportedOperationException("w5.r_2.c is a stand-in");
    }
}
