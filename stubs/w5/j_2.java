// Stand-in for Firestore's minified FieldPath (w5.j_2): its segments a; b(name) gives the child path.
package w5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class j_2 {
    public final List<String> a;

    public j_2(List<String> segments) {
        this.a = Collections.unmodifiableList(new ArrayList<>(segments));
    }

    public boolean isEmpty() {
        return a.isEmpty();
    }

    public j_2 b(String name) {
        List<String> child = new ArrayList<>(a);
        child.add(name);
        return new j_2(child);
    }

    @Override
    public String toString() {
        // Joins segments with plain dots, without the backtick quoting that Firestore's FieldPath
        // gives segments that are not simple identifiers.
        return String.join(".", a);
    }
}
