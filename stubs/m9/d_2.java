// Stand-in for kotlinx.serialization's minified element marker (m9.d_2): holds the descriptor and the
// readIfAbsent function it is built with.
package m9;

import kotlin.jvm.functions.Function2;
import kotlinx.serialization.descriptors.SerialDescriptor;

public final class d_2 {
    public final SerialDescriptor descriptor;
    public final Function2 readIfAbsent;

    public d_2(SerialDescriptor descriptor, Function2 readIfAbsent) {
        this.descriptor = descriptor;
        this.readIfAbsent = readIfAbsent;
    }
}
