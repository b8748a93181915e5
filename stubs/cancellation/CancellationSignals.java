// Stand-in for the cancellation helper that CancelSignalHandler calls: runs the action when the signal is cancelled.
package cancellation;

import android.os.CancellationSignal;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CancellationSignals {
    private CancellationSignals() {
    }

    public static void setOnCancel(CancellationSignal signal, Function0<Unit> action) {
        signal.setOnCancelListener(action::invoke);
    }
}
