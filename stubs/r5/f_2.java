// Stand-in for Cloud Firestore's DocumentReference as the library fragments see it (minified r5.f_2, used only by
// TaggedHandler.encodeValue): b is the Firestore instance the reference belongs to, and its c the database id.
package r5;

public final class f_2 {
    public final Instance b;

    public f_2(Instance b) {
        this.b = b;
    }

    public static final class Instance {
        public final w5.f_2 c;

        public Instance(w5.f_2 c) {
            this.c = c;
        }
    }
}
