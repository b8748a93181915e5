// Stand-in for protobuf-lite's minified message Builder (a0_2) as TaggedHandler uses it for Firestore's Value, MapValue
// and ArrayValue: b is the message being built, d() prepares it for a write, b() builds it.
package com.google.protobuf;

import c7.b_2;
import c7.e0_2;
import c7.w1_2;

public class a0_2 {
    public Object b;

    public a0_2(Object message) {
        this.b = message;
    }

    /** Prepares the message for a write (nothing to copy here). */
    public void d() {
    }

    public Object b() {
        return b;
    }

    /** Value: sets the map value. */
    public void i(e0_2 map) {
        ((w1_2) b).value = map;
    }

    /** Value: sets the map value from its builder. */
    public void h(a0_2 map) {
        ((w1_2) b).value = (e0_2) map.b;
    }

    /** Value: sets the array value from its builder. */
    public void e(a0_2 array) {
        ((w1_2) b).value = (b_2) array.b;
    }

    /** MapValue: puts a field. */
    public void e(w1_2 value, String name) {
        ((e0_2) b).fields.put(name, value);
    }
}
