// Stand-in for AndroidX's FragmentManager (minified name as the files write it: F = launched-for-result queue, c = store).
package androidx.fragment.app;

import java.util.ArrayDeque;

public class m0_2 {
    public final ArrayDeque<i0_2> F = new ArrayDeque<>();
    public final FragmentStore c = new FragmentStore();
}
