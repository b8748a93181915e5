// Stand-in for the array-to-list helper MapCoroutine calls.
package app.collections;

import java.util.Arrays;
import java.util.List;

public final class ArrayConversions {
    private ArrayConversions() {
    }

    public static <T> List<T> asList(T[] items) {
        return Arrays.asList(items);
    }
}
