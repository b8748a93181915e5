// Stand-in for Firestore's minified FieldTransform (x5.g_2): a field path and its operation.
package x5;

import w5.j_2;

public class g_2 {
    public final j_2 path;
    public final q_2 operation;

    public g_2(j_2 path, q_2 operation) {
        this.path = path;
        this.operation = operation;
    }
}
