/*
 * Two-argument function reference whose invoke body is picked by kind. Kind 0 is true only for an
 * element that is required yet nullable, and stores that answer in the AbsentTracker receiver, so
 * an optional element always gives false. Kinds 1 and 2 both go to p0.a_2.a, and any other kind
 * goes to r_2.c.
 */
package app.serialization

import c7.w1_2
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.Function2
import w5.r_2

/** Two-argument function references, selected by [kind]. */
class ReferenceAdapter(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function2<Any?, Any?, Any?> {

    override fun invoke(first: Any?, second: Any?): Any? = when (kind) {
        0 -> {
            val descriptor = first as kotlinx.serialization.descriptors.SerialDescriptor
            val index = (second as Number).toInt()
            val tracker = receiver as AbsentTracker

            (!descriptor.isElementOptional(index) &&
                descriptor.getElementDescriptor(index).isNullable).also { tracker.absent = it }
        }

        1 -> p0.a_2.a(first as String, second as String)

        2 -> p0.a_2.a(first as String, second as String)

        else -> r_2.c(first as w1_2, second as w1_2)
    }
}
