// Stand-in for AndroidX collection's ArrayMap: a Map with an initial capacity.
package collection;

import java.util.HashMap;

public class ArrayMap<K, V> extends HashMap<K, V> {
    public ArrayMap(int capacity) {
        super(capacity);
    }
}
