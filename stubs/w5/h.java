// Stand-in for Firestore's minified DocumentKey (w5.h): c is the empty key set.
package w5;

import java.util.Collections;
import java.util.LinkedHashSet;

import i5.e_2;

public class h {
    public static final e_2 c = new e_2(Collections.unmodifiableSet(new LinkedHashSet<>()));
}
