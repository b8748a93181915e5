// Stand-in for Capacitor's Logger (called logging.LogHelper by the files): writes to Android's log.
package logging;

import android.util.Log;

public final class LogHelper {
    private static final String TAG = "Capacitor";

    public static void logError(String message, Exception e) {
        Log.e(TAG, message, e);
    }

    public static void logMessage(String message) {
        Log.i(TAG, message);
    }
}
