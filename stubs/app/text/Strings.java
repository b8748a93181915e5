// Kotlin string-template helper (invented name, used by ChannelSpec.toString).
package app.text;

/**
 * String building for the data classes' toString.
 */
public final class Strings {
    private Strings() {}

    // Appends value and then suffix, and returns the whole text.
    public static String appendWithSuffix(StringBuilder builder, String value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}
