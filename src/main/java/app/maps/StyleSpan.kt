/*
 * Pairs a color integer with a nullable segments value; toString prints both under a fixed label.
 */
package app.maps

data class StyleSpan(val color: Int, val segments: Double?) {

    override fun toString(): String {
        return "CapacitorGoogleMapsStyleSpan(color=$color, segments=$segments)"
    }

}
