// Stand-in for Firestore's minified ServerTimestampOperation (x5.q_2): a is its single instance.
package x5;

public class q_2 {
    public static final q_2 a = new q_2();
}
