// Stand-in for Firestore's minified proto Value (c7.w1_2): one value (null, scalar, reference, MapValue or ArrayValue).
package c7;

import com.google.protobuf.a0_2;

public class w1_2 {
    public Object value;

    /** A builder of a new value. */
    public static a0_2 b0() {
        return new a0_2(new w1_2());
    }

    /** Sets the value to null. */
    public static void A(w1_2 message) {
        message.value = null;
    }
}
