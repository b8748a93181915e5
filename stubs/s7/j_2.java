// Stand-in for grpc-okhttp's minified OkHttpClientStream (s7.j_2): its method (j.d = full name), GET flag (q) and
// transport state (n, locked on n.w).
package s7;

public class j_2 {
    public final Method j = new Method();
    public boolean q;
    public final State n = new State();

    public static final class Method {
        public String d;
    }

    public static final class State {
        public final Object w = new Object();
    }
}
