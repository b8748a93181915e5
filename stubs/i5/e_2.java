// Stand-in for firebase-database-collection's minified ImmutableSortedSet (i5.e_2) over its backing map a:
// b(key) gives a set with the key added.
package i5;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class e_2 implements Iterable<Object> {
    public final Backing a;

    public e_2(Set<Object> keys) {
        this.a = new Backing(keys);
    }

    public e_2 b(Object key) {
        // Keeps insertion order, unlike the library's set, which iterates its keys in comparator
        // order.
        Set<Object> copy = new LinkedHashSet<>(a.keys);
        copy.add(key);
        return new e_2(copy);
    }

    @Override
    public Iterator<Object> iterator() {
        return new d_2(a.keys.iterator());
    }

    /** The backing sorted map's keys. */
    public static final class Backing {
        private final Set<Object> keys;

        Backing(Set<Object> keys) {
            this.keys = Collections.unmodifiableSet(keys);
        }

        public int size() {
            return keys.size();
        }
    }
}
