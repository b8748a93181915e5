// Stand-in for the minified PerfMark (z7.b_2): c() opens a task, a is its no-op closer.
package z7;

public final class b_2 {
    public static final Object a = new Object();

    private b_2() {
    }

    public static void c() {
    }
}
