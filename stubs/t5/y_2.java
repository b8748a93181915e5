// Stand-in for Firestore's minified LimboResolution (t5.y_2): its document key a and whether it was received (b).
package t5;

public class y_2 {
    public final Object a;
    public boolean b;

    public y_2(Object key) {
        this.a = key;
    }
}
