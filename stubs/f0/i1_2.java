// Stand-in for AndroidX's WindowInsetsCompat (minified name as the files write it: d() = top inset, a.m() = consumed).
package f0;

public final class i1_2 {
    public final Impl a;
    private final int top;

    public i1_2(int top, boolean consumed) {
        this.top = top;
        this.a = new Impl(consumed);
    }

    public int d() {
        return top;
    }

    public static final class Impl {
        private final boolean consumed;

        Impl(boolean consumed) {
            this.consumed = consumed;
        }

        public boolean m() {
            return consumed;
        }
    }
}
