// App failure listener (invented name, used by PushTokenRegistrar): logs a failed push-token sync.
package failures

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

/**
 * A failed push-token sync stores nothing, so the next call with the same signature syncs again.
 */
class SyncFailureListener(val signature: String, val kind: Int) : OnFailureListener {
    override fun onFailure(error: Exception) {
        Log.w("DorravexPush", "push token sync failed ${error.javaClass.simpleName}")
    }
}
