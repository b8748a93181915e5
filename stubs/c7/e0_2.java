// Stand-in for Firestore's minified proto MapValue (c7.e0_2): fields by name.
package c7;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.protobuf.a0_2;

public class e0_2 {
    public final Map<String, w1_2> fields = new LinkedHashMap<>();

    /** The empty map value. */
    public static e0_2 u() {
        return new e0_2();
    }

    /** A builder of a new map value. */
    public static a0_2 z() {
        return new a0_2(new e0_2());
    }
}
