// Stand-in for the "migrate all keys" marker set (SharedPreferencesMigration) MapCoroutine compares against by identity.
package app.keysets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class KeySets {
    public static final Set<String> ALL = Collections.unmodifiableSet(new HashSet<>());

    private KeySets() {
    }
}
