// Stand-in for Cloud Firestore's UserData.ParseContext (minified into com.getcapacitor.b_2, used only by the library
// fragment TaggedHandler.encodeValue): the parse accumulator (b), the field path being parsed (c) and whether the
// value is an array element (a_3).
package com.getcapacitor;

public final class b_2 {
    public final Object b;
    public final Object c;
    public final boolean a_3;

    public b_2(Object accumulator, Object path, boolean arrayElement) {
        this.b = accumulator;
        this.c = path;
        this.a_3 = arrayElement;
    }

    /** Whether the data is being written (data sources 1-3: set, merge, update) rather than used as a query argument. */
    public boolean d() {
        int source = ((b6.c_2) b).b;
        return source >= 1 && source <= 3;
    }

    /** The error for invalid data at this context's field. */
    public RuntimeException c(String reason) {
        String where = c == null || c.toString().isEmpty() ? "" : " (found in field " + c + ")";
        return new IllegalArgumentException("Invalid data. " + reason + where);
    }
}
