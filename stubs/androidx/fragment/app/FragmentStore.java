// Stand-in for AndroidX's FragmentStore (its type is never written in the files): fragments by their "who" id.
package androidx.fragment.app;

import java.util.HashMap;
import java.util.Map;

public final class FragmentStore {
    public final Map<String, q_2> active = new HashMap<>();

    /** findFragmentByWho. */
    public q_2 i(String who) {
        // Child fragment managers are not searched here.
        return active.get(who);
    }
}
