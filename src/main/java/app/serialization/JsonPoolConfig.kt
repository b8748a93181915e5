package app.serialization

/**
 * Pool size read from a system property, with a default when it is missing or not a number.
 */
object JsonPoolConfig {
    val poolSize: Int

    init {
        // A missing or non-numeric property makes toInt throw; runCatching turns that into the
        // default 1024 * 2048 = 2,097,152.
        poolSize = runCatching {
            val stableKey = "kotlinx.serialization.json.pool.size"
            val value = System.getProperty(stableKey)

            value.toInt()
        }.getOrNull() ?: (1024 * 2048)
    }
}
