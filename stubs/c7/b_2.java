// Stand-in for Firestore's minified proto ArrayValue (c7.b_2): its values in order.
package c7;

import java.util.ArrayList;
import java.util.List;

import com.google.protobuf.a0_2;

public class b_2 {
    public final List<w1_2> values = new ArrayList<>();

    /** A builder of a new array value. */
    public static a0_2 z() {
        return new a0_2(new b_2());
    }

    /** Appends a value. */
    public static void t(b_2 array, w1_2 value) {
        array.values.add(value);
    }
}
