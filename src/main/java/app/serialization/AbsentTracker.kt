/*
 * Passes the descriptor and a kind-0 ReferenceAdapter bound to this tracker to m9.d_2; each
 * adapter call writes its result into absent.
 */
package app.serialization

import kotlinx.serialization.descriptors.SerialDescriptor

class AbsentTracker(descriptor: SerialDescriptor) {
    var absent = false

    val reader = m9.d_2(
        descriptor,
        ReferenceAdapter(2, this, this::class.java, "readIfAbsent", "readIfAbsent(Lkotlinx/serialization/descriptors/SerialDescriptor;I)Z", 0, 0),
    )
}
