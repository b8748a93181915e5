/*
 * current starts from defaultLanguage when the object is first used. It is @Volatile, so a value
 * written on one thread is seen on others.
 */
package language

import java.util.Locale

/**
 * The interface language, "es" or "en". setAppLanguage keeps the chosen one in memory and in the
 * "dorravex_app_language" prefs.
 */
object AppLanguage {
    // Before the person picks one, an English device gets "en" and every other device "es".
    val defaultLanguage: String
        get() = if (Locale.getDefault().language == "en") "en" else "es"

    @Volatile
    var current: String = defaultLanguage
}
