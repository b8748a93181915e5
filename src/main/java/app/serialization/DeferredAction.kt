/*
 * Defers one of three calls, chosen by kind, until invoke: kind 0 builds a descriptor's
 * alternative-name map, kind 1 resolves a plugin call with the plugin's firebaseStatus, and any
 * other kind passes the string and call to DorravexNativePlugin.sendAuthPasswordReset.
 * buildJsonNames maps each JsonNames alternative name to the index of its element and throws when
 * one name is claimed twice, so the map never holds duplicates.
 */
package app.serialization

import com.getcapacitor.PluginCall
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNames
import pe.dorravex.app.DorravexNativePlugin

class DeferredAction(val kind: Int, val first: Any?, val second: Any?) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        0 -> (first as SerialDescriptor).buildJsonNames(second as Json)
        1 -> (first as PluginCall).resolve((second as DorravexNativePlugin).firebaseStatus())
        else -> DorravexNativePlugin.sendAuthPasswordReset(first as String, second as PluginCall)
    }
}

private fun SerialDescriptor.buildJsonNames(json: Json): Map<*, *> {
    val builder: MutableMap<String, Int> = LinkedHashMap()

    o9.h.e(this, json)

    for (i in 0 until elementsCount) {
        // Only an element with exactly one names annotation contributes alternative names.
        val annotation = getElementAnnotations(i).filterIsInstance<JsonNames>().singleOrNull() ?: continue
        for (name in annotation.names) {
            val propertyKind = if (kind == SerialKind.ENUM) "enum value" else "property"

            // Example: element 0 lists "a" and element 2 also lists "a"; the second sees "a"
            // already mapped to 0 and throws, naming both elements.
            if (name in builder) {
                throw i9.d_2(
                    "The suggested name '" + name + "' for " + propertyKind + " " + getElementName(i) +
                        " is already one of the names for " + propertyKind + " " +
                        getElementName((builder.getValue(name) as Number).toInt()) + " in " + this,
                )
            }
            builder[name] = i
        }
    }

    // An empty result is the shared empty map, not the fresh map.
    return if (builder.isEmpty()) emptyMap<String, Int>() else builder
}
