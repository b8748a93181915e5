/*
 * Writes an info log line with the milliseconds between startedAtMs and now; the result passed in
 * is ignored and never logged.
 */
package app.passenger.support

import android.os.SystemClock
import android.util.Log

/**
 * Logs a successful App Check token with the time it took; the success twin of TokenFailureLogger.
 * startedAtMs must come from SystemClock.elapsedRealtime().
 */
class TokenSuccessLogger(val kind: Int, val startedAtMs: Long) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        Log.i("DorravexAppCheck", "token ok ms=${SystemClock.elapsedRealtime() - startedAtMs}")
    }
}
