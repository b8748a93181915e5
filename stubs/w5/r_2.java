// Stand-in for Firestore's minified Values helper (w5.r_2): the null value c, reference and scalar values.
package w5;

import java.util.Date;

import c7.w1_2;

public final class r_2 {
    public static final w1_2 c = new w1_2();

    private r_2() {
    }

    /** Orders two values. */
    public static int c(w1_2 left, w1_2 right) {
        // Always throws, while Firestore's Values orders the two values by type and then by
        // content.
        throw new UnsupportedOperationException("w5.r_2.c is a stand-in");
    }

    /** The value for a document reference. */
    public static w1_2 l(Object reference) {
        w1_2 value = new w1_2();
        value.value = reference;
        return value;
    }

    /** The value for a scalar (boolean, number, string, date); anything else is an IllegalArgumentException. */
    public static w1_2 g(Object input) {
        if (!(input instanceof Boolean || input instanceof Number || input instanceof String || input instanceof Date)) {
            throw new IllegalArgumentException("Unsupported value: " + input);
        }
        w1_2 value = new w1_2();
        value.value = input;
        return value;
    }
}
