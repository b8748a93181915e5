// Stand-in for Play services' Preconditions.checkNotNull as MapCoroutine calls it.
package app.gms;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T value, Object message) {
        if (value == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return value;
    }
}
