/*
 * Writes a warning with only the exception's simple class name, so the message text never reaches
 * the log; the signature is held but not logged.
 */
package failures

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

/**
 * Logs a failed push-token sync. A failed sync stores nothing, so the next call with the same
 * signature syncs again.
 */
class SyncFailureListener(val signature: String, val kind: Int) : OnFailureListener {
    override fun onFailure(error: Exception) {
        Log.w("DorravexPush", "push token sync failed ${error.javaClass.simpleName}")
    }
}
