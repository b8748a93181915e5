/*
 * Logs a failed token request with the elapsed time since startedAtMs. This is meaningful only if
 * startedAtMs also came from SystemClock.elapsedRealtime().
 */
package app.passenger.support

import android.os.SystemClock
import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

class TokenFailureLogger(val startedAtMs: Long) : OnFailureListener {
    override fun onFailure(error: Exception) {
        Log.w(
            "DorravexAppCheck",
            "token failed ms=${SystemClock.elapsedRealtime() - startedAtMs} ${error.javaClass.simpleName}",
        )
    }
}
