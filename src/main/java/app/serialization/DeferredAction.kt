package app.serialization

import c8.t_2
import c8.w_2
import com.getcapacitor.PluginCall
import pe.dorravex.app.DorravexNativePlugin

class DeferredAction(val kind: Int, val first: Any?, val second: Any?) : () -> Any? {

    /**
     * Kinds 0 and 1 read first then second; the else branch reads them in swapped roles (second is
     * the call, first the value).
     */
    override fun invoke(): Any? = when (kind) {
        0 -> (first as k9.d_2).buildJsonNames(second as n9.b_2)
        1 -> (first as PluginCall).resolve((second as DorravexNativePlugin).firebaseStatus())
        else -> DorravexNativePlugin.sendAuthPasswordReset(first as String, second as PluginCall)
    }
}

private fun k9.d_2.buildJsonNames(json: n9.b_2): Map<*, *> {
    val builder: MutableMap<String, Int> = LinkedHashMap()

    o9.h.e(this, json)

    // Element order decides which element a name keeps: the first claim wins and any later claim
    // throws.
    for (i in 0 until d()) {
        // Only an element with exactly one names annotation contributes alternative names.
        val annotation = h(i).filterIsInstance<n9.e_2>().singleOrNull() ?: continue
        for (name in annotation.names) {
            val propertyKind = if (c() == k9.e_2.c) "enum value" else "property"

            // A duplicate name is an error even within one element, and the message names both
            // elements.
            if (name in builder) {
                throw i9.d_2(
                    "The suggested name '" + name + "' for " + propertyKind + " " + e(i) +
                        " is already one of the names for " + propertyKind + " " +
                        e((w_2.Z(builder, name) as Number).toInt()) + " in " + this,
                )
            }
            // For example, names "a" and "b" on element 2 give a→2 and b→2.
            builder[name] = i
        }
    }

    // An empty result is t_2.a, not the fresh map.
    return if (builder.isEmpty()) t_2.a else builder
}
