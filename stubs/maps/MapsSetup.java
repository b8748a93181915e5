// Stand-in for Maps' MapsInitializer: records that it ran (no renderer is loaded on this host).
package maps;

import android.content.Context;

public final class MapsSetup {
    public static volatile boolean initialized;

    private MapsSetup() {
    }

    public static void initialize(Context context, Object renderer, Object callback) {
        // Never calls callback, unlike MapsInitializer.
        initialized = true;
    }
}
