/*
 * Writes the signature and the current wall-clock time under last_sync_key and last_sync_at with
 * apply, which commits asynchronously, and returns Unit whatever the result.
 */
package results

import android.content.SharedPreferences

/**
 * Records a successful push-token sync: its signature and time, so syncPushToken skips the same
 * signature for the next six hours.
 */
class SyncSuccessAction(val kind: Int, val prefs: SharedPreferences, val signature: String) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? {
        prefs.edit()
            .putString("last_sync_key", signature)
            .putLong("last_sync_at", System.currentTimeMillis())
            .apply()
        return Unit
    }
}
