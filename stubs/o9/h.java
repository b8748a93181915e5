// Stand-in for an unidentified kotlinx.serialization JSON internal (minified o9.h) that DeferredAction kind 0 calls first.
package o9;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.json.Json;

public final class h {
    private h() {}

    // Its result is not used by the caller; the stand-in only lets the call run.
    public static void e(SerialDescriptor descriptor, Json json) {}
}
