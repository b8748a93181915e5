// Stand-in for Firestore's minified RemoteStore callback holder (g2.j_2): d() gives the SyncEngine state it reads
// (c: query views by query, d: queries by target, g: limbo resolutions by target).
package g2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import t5.w_2;
import t5.x_2;
import t5.y_2;

public class j_2 {
    private final Engine engine = new Engine();

    public Engine d() {
        return engine;
    }

    public static final class Engine {
        public final Map<w_2, x_2> c = new HashMap<>();
        public final Map<Integer, List<w_2>> d = new HashMap<>();
        public final Map<Integer, y_2> g = new HashMap<>();
    }
}
