// Stand-in for the null check (Preconditions.checkNotNull) that DefaultInstanceHolder calls.
package app.util;

public final class Checks {
    private Checks() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
