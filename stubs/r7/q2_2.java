// Stand-in for gRPC's minified ManagedChannelImpl (r7.q2_2): its in-use aggregator (c0) and delayed transport (H).
package r7;

import java.util.HashSet;
import java.util.Set;

public class q2_2 {
    public final InUse c0 = new InUse();
    public final Object H = new Object();

    public static final class InUse {
        public final Set<Object> inUse = new HashSet<>();

        /** Marks the object in use or not. */
        public synchronized void g(Object object, boolean used) {
            if (used) {
                inUse.add(object);
            } else {
                inUse.remove(object);
            }
        }
    }
}
