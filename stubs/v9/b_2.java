// Stand-in for Firestore's minified Assert (v9.b_2): t is hardAssert, q fails with the formatted message.
package v9;

public final class b_2 {
    private b_2() {
    }

    /**
     * Neither method adds the "INTERNAL ASSERTION FAILED: " prefix that Firestore's Assert puts on
     * its messages.
     */
    public static void t(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static AssertionError q(String format, Object... args) {
        throw new AssertionError(String.format(format, args));
    }
}
